/*
 * Turns the app's custom HTML tags into Android text spans through a TagHandler for
 * android.text.Html. Each opening tag attaches a zero-width SPAN_MARK_MARK span at the output's
 * current end; the closing tag fetches the latest still-open span of that class with findLastSpan
 * and stretches it over the enclosed text. Two closings do more: t_head1 swaps its font span for a
 * bitmap of the heading, and t_icon swaps the logo placeholder for a GIF asset named by the
 * enclosed text. Colors, sizes, screen width, drawables and assets all come from ThisApplication.
 */
package me.lanlalin.ppme.nfc.bean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.anim.GifDrawable;

import org.xml.sax.XMLReader;

public final class HtmlSpans
{

    /**
     * Tags must nest properly: each close takes the most recent open span of its class, so
     * interleaved tags of the same kind pair with the wrong opening.
     */
    public static final class TagHandler implements android.text.Html.TagHandler
    {

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
        {
            // len is the output length at the tag, which is where an opened span starts or where a
            // closed span ends.
            int len = output.length();
            if (opening) 
            {
                if ("t_text".equals(tag)) 
                {
                    addFontStyle(output, len, R.color.text_default, R.dimen.text_normal, Typeface.DEFAULT);
                }
                else if ("t_head1".equals(tag))
                {
                    addFontStyle(output, len, R.color.text_default, R.dimen.text_middle, Typeface.DEFAULT_BOLD);
                }
                else if ("t_head2".equals(tag))
                {
                    addFontStyle(output, len, R.color.text_default, R.dimen.text_middle, Typeface.DEFAULT_BOLD);
                }
                else if ("t_head3".equals(tag))
                {
                    // Only t_head3 narrows its glyphs; the condense factor is read as a float
                    // dimension and FontStyleSpan applies it only when below 1.
                    float textCondense = ThisApplication.getResFloatDimension(R.dimen.text_condense);
                    addFontStyle(output, len, R.color.text_default, R.dimen.text_small, Typeface.DEFAULT)
                            .setScaleX(textCondense);
                }
                else if ("t_head4".equals(tag))
                {
                    addFontStyle(output, len, R.color.text_default, R.dimen.text_tiny, Typeface.DEFAULT);
                }
                else if ("t_label".equals(tag)) 
                {
                    addFontStyle(output, len, R.color.text_default, R.dimen.text_normal, Typeface.DEFAULT_BOLD);
                }
                else if ("t_spliter".equals(tag)) 
                {
                    // The split line is finished at the opening tag, so t_spliter has no branch
                    // among the closing tags.
                    addSplitLine(output, len, R.color.bg_parg, R.dimen.spliter_height);
                }
                else if ("hint".equals(tag)) 
                {
                    addFontStyle(output, len, R.color.text_tip, R.dimen.text_normal, Typeface.DEFAULT);
                }
                else if ("".equals(tag)) 
                {
                    addFontStyle(output, len, R.color.text_em, R.dimen.text_normal, Typeface.DEFAULT_BOLD);
                }
                else if ("t_parag".equals(tag)) 
                {
                    addLineSpacing(output, len, R.dimen.parg_linespace_log);
                }
                else if ("t_icon".equals(tag)) 
                {
                    // The logo ImageSpan is only a marker here; the closing t_icon branch reads
                    // the enclosed name and replaces it.
                    addIcon(output, len, tag);
                }
                else if (tag.startsWith("action")) 
                {
                    // Any tag starting with action becomes a clickable span whose action string is
                    // the whole tag name, e.g. a tag actionScan yields the action actionScan.
                    addActionSpan(output, R.color.text_link, len, tag);
                }
            }
            else
            {
                if ("t_text".equals(tag))
                {
                    closeFontStyle(output, len);
                }
                else if ("t_head1".equals(tag))
                {
                    // t_head1 closes by rendering its text into a bitmap span, while t_head2 opens
                    // with the same style but closes as ordinary styled text.
                    finishTextBlock(output, len);
                }
                else if ("t_head2".equals(tag))
                {
                    closeFontStyle(output, len);
                }
                else if ("t_head3".equals(tag))
                {
                    closeFontStyle(output, len);
                }
                else if ("t_head4".equals(tag))
                {
                    closeFontStyle(output, len);
                }
                else if ("t_label".equals(tag)) 
                {
                    closeFontStyle(output, len);
                }
                else if ("hint".equals(tag)) 
                {
                    closeFontStyle(output, len);
                }
                else if ("".equals(tag)) 
                {
                    closeFontStyle(output, len);
                }
                else if ("t_parag".equals(tag))
                {
                    closeLineSpacing(output, len);
                }
                else if ("t_icon".equals(tag)) 
                {
                    addAnimatedImage(output, len, tag);
                }
                else if (tag.startsWith("action")) 
                {
                    closeActionSpan(output, len);
                }
            }
        }

        // Replaces the heading text with a full-width bitmap that renders it.
        private static void finishTextBlock(Editable output, int len)
        {
            FontStyleSpan span = (FontStyleSpan)findLastSpan(output, FontStyleSpan.class);
            // The start must be read before removeSpan, since a detached span reports -1 from
            // getSpanStart.
            int where = output.getSpanStart(span);
            output.removeSpan(span);
            DisplayMetrics dm = ThisApplication.getDisplayMetrics();
            int h = ThisApplication.getResDimension(R.dimen.parg_caption);
            // The bitmap is as wide as the screen in pixels and as tall as the parg_caption
            // dimension.
            TextBitmapSpan textBitmapSpan = new TextBitmapSpan(dm.widthPixels, h);
            // The heading text is captured before output.replace changes the range it came from.
            textBitmapSpan.setText(output.subSequence(where, len));
            int bgColor = ThisApplication.getResColor(R.color.bg_default);
            // Text color, size and typeface come from the removed font span, so the bitmap matches
            // the style t_head1 opened with; the background uses bg_default.
            textBitmapSpan.setColors(span.color, bgColor);
            textBitmapSpan.setTextStyle(span.textSize, span.typeface);
            output.replace(where, len, "");
            output.setSpan(textBitmapSpan, where, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private static void addSplitLine(Editable output, int len, int lineColorId, int lineHeightId)
        {
            DisplayMetrics dm = ThisApplication.getDisplayMetrics();
            int lineColor = ThisApplication.getResColor(lineColorId);
            int lineHeight = ThisApplication.getResDimension(lineHeightId);
            int lineLeftMargin = ThisApplication.getResDimension(R.dimen.spliter_padding);
            // The line leaves the padding on both sides, e.g. a 1080 px screen with 24 px padding
            // gives a 1032 px line.
            int lineWidth = dm.widthPixels - lineLeftMargin * 2;
            output.append("").setSpan(new SplitLineSpan(lineColor, lineWidth, lineHeight), len,
                    output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private static ExtraLineSpan addLineSpacing(Editable output, int len, int spacingId)
        {
            int spacing = ThisApplication.getResDimension(spacingId);
            ExtraLineSpan span = new ExtraLineSpan(spacing);
            // A zero-width SPAN_MARK_MARK span stays at its offset as text is appended after it,
            // and that flag is what lets findLastSpan treat it as still open.
            output.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
            return span;
        }

        private static void closeLineSpacing(Editable output, int len)
        {
            ExtraLineSpan span = (ExtraLineSpan)findLastSpan(output, ExtraLineSpan.class);
            // Resetting the flags to EXCLUSIVE_EXCLUSIVE fixes the real range and stops the span
            // counting as open for later closings.
            output.setSpan(span, output.getSpanStart(span), len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private static FontStyleSpan addFontStyle(Editable output, int len, int colorId, int textSizeId, Typeface typeface)
        {
            int color = ThisApplication.getResColor(colorId);
            // The dimension is read as an int pixel size and widened to float for
            // TextPaint.setTextSize.
            float textSize = ThisApplication.getResDimension(textSizeId);
            FontStyleSpan span = new FontStyleSpan(color, textSize, typeface);
            output.setSpan(span, len, len, Spanned.SPAN_MARK_MARK);
            return span;
        }

        private static void closeFontStyle(Editable output, int len)
        {
            FontStyleSpan span = (FontStyleSpan)findLastSpan(output, FontStyleSpan.class);
            output.setSpan(span, output.getSpanStart(span), len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private static void addIcon(Editable output, int len, String tag)
        {
            // Every t_icon opens with the app logo as a placeholder marker.
            Drawable drawable = ThisApplication.getResDrawable(R.drawable.logo);
            output.setSpan(new ImageSpan(drawable), len, len, Spanned.SPAN_MARK_MARK);
        }

        private static void addActionSpan(Editable output, int colorId, int len, String tag)
        {
            int color = ThisApplication.getResColor(colorId);
            // No extra args are passed, so the span's args array is empty and a listener receives
            // only the action string.
            output.setSpan(new ActionSpan(tag, color), len, len, Spanned.SPAN_MARK_MARK);
        }

        private static void closeActionSpan(Editable output, int len)
        {
            ActionSpan span = (ActionSpan)findLastSpan(output, ActionSpan.class);
            output.setSpan(span, output.getSpanStart(span), len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Swaps the placeholder icon for the animated GIF asset named by the tag's text.
        private void addAnimatedImage(Editable output, int len, String tag)
        {
            ImageSpan span = (ImageSpan)findLastSpan(output, ImageSpan.class);
            int where = output.getSpanStart(span);
            // The GIF name is the trimmed text between the icon marker and the closing tag, e.g. "
            // spin " loads spin.gif from the assets.
            String name = output.subSequence(where, len).toString().trim();
            // The placeholder is removed before loading, so if opening or decoding the asset
            // throws IOException the name text stays with no image.
            output.removeSpan(span);
            name += ".gif";
            try
            {
                InputStream is = ThisApplication.getAssetManager().open(name);
                final GifDrawable gifFromStream = new GifDrawable(is);
                gifFromStream.setOneShot(false);
                // Bounds are fixed at 50 by 40 pixels whatever the GIF's own size.
                gifFromStream.setBounds(0, 0, 50, 40);
                // The ImageSpan covers the name text, drawing the GIF in its place aligned to the
                // text baseline.
                output.setSpan(new ImageSpan(gifFromStream,
                        DynamicDrawableSpan.ALIGN_BASELINE), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            catch (IOException ignored)
            {
            }
        }

        /**
         * Searches the whole text for spans of the given class and returns null when there are
         * none.
         */
        private static Object findLastSpan(Spanned text, Class<?> kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0)
            {
                return null;
            }
            else
            {
                // the last one still open (SPAN_MARK_MARK), so a closed inner span is passed over
                int last = objs.length - 1;
                while (last > 0 && text.getSpanFlags(objs[last]) != Spanned.SPAN_MARK_MARK)
                    last--;
                // If no span is still open, the loop stops at index 0 and returns that span
                // whatever its flags.
                return objs[last];
            }
        }

        /**
         * Receives the action string and args of a clicked ActionSpan.
         */
        public static interface ActionListener
        {

            public abstract void onAction(String action, Object... args);
        }

        /**
         * Clickable span for action tags; clicks go to its listener, which stays null until
         * setListener is called.
         */
        public static final class ActionSpan extends ClickableSpan
        {

            private final String action;
            private final Object[] args;
            private ActionListener listener;
            private int color;

            public void setListener(ActionListener listener)
            {
                this.listener = listener;
            }

            public void onClick(View widget)
            {
                // Without a listener a click does nothing.
                if (listener != null)
                    listener.onAction(action, args);
            }

            public void updateDrawState(TextPaint ds)
            {
                // super applies ClickableSpan's link styling, including the underline, and the
                // color is then overridden with the text_link color given at construction.
                super.updateDrawState(ds);
                ds.setColor(color);
            }

            ActionSpan(String action, int color, Object... args)
            {
                this.action = action;
                this.args = args;
                this.color = color;
            }
        }

        /**
         * Applies color, size, typeface and an optional horizontal scale; the same values drive
         * both drawing and measuring.
         */
        private static final class FontStyleSpan extends MetricAffectingSpan {
            final int color;
            final float textSize;
            final Typeface typeface;
            float scaleX = 1F;

            FontStyleSpan(int color, float textSize, Typeface typeface)
            {
                this.color = color;
                this.textSize = textSize;
                this.typeface = typeface;
            }

            public void setScaleX(float scaleX)
            {
                this.scaleX = scaleX;
            }

            public void updateDrawState(TextPaint textPaint)
            {
                textPaint.setColor(color);
                textPaint.setTypeface(typeface);
                textPaint.setTextSize(textSize);
                // scaleX stays 1 unless set, and only values below 1 reach the paint, so a factor
                // above 1 has no effect.
                if (scaleX < 1F)
                    textPaint.setTextScaleX(scaleX);
            }

            public void updateMeasureState(TextPaint textPaint)
            {
                // Measuring with the draw settings keeps line widths and heights consistent with
                // what is painted.
                updateDrawState(textPaint);
            }
        }

        private static final class ExtraLineSpan implements LineHeightSpan
        {

            private final int spacing;

            public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                    android.graphics.Paint.FontMetricsInt fm)
            {
                // Each line the span covers grows by spacing pixels at its bottom, e.g. spacing 8
                // turns a 40 px line into 48 px with the gap below the text.
                fm.bottom += spacing;
                fm.descent += spacing;
            }

            ExtraLineSpan(int spacing)
            {
                this.spacing = spacing;
            }
        }

        /**
         * Draws a horizontal rule of fixed color, width and height inside the line without taking
         * horizontal space.
         */
        private static final class SplitLineSpan extends ReplacementSpan
        {

            private final int color;
            private final int width;
            private final int height;

            public void updateDrawState(TextPaint ds)
            {
                // Shrinks the text size of the covered characters to 1.
                ds.setTextSize(1f);
            }

            public int getSize(Paint paint, CharSequence text, int start, int end, android.graphics.Paint.FontMetricsInt fm)
            {
                // A zero advance means the covered text takes no width in the line.
                return 0;
            }

            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                    Paint paint)
            {
                canvas.save();
                // Moves the origin so the rule's bottom sits at the line's vertical middle, e.g.
                // top 0, bottom 40 and height 2 give y 18 and a rule from 18 to 20.
                canvas.translate(x, (bottom + top) / 2 - height);
                // The shared paint's color is saved and restored, and canvas save and restore undo
                // the translation, so text drawn afterwards is unaffected.
                int oldColor = paint.getColor();
                paint.setColor(color);
                canvas.drawRect(x, 0.0F, x + width, height, paint);
                paint.setColor(oldColor);
                canvas.restore();
            }

            SplitLineSpan(int color, int width, int height)
            {
                this.color = color;
                this.width = width;
                this.height = height;
            }
        }

        /**
         * Renders a text run into a fixed-size bitmap that is drawn in place of the text; setText,
         * setColors and setTextStyle must run before getDrawable, and a null text throws
         * NullPointerException at text.length().
         */
        private static final class TextBitmapSpan extends DynamicDrawableSpan
        {

            private final int width;
            private final int height;
            private int color;
            private int background;
            private CharSequence text;
            private float textSize;
            private Typeface typeface;

            public Drawable getDrawable()
            {
                // A new bitmap and drawable are built on each call.
                int w = width;
                int h = height;
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(color);
                paint.setTypeface(typeface);
                paint.setTextSize(textSize);
                int th = (int)(paint.descent() - paint.ascent());
                // Vertical margin that centers the text height, e.g. h 60 and th 30 give top 15.
                int top = (h - th) / 2;
                Bitmap bitmap = Bitmap.createBitmap(w, h, 
                        Bitmap.Config.ARGB_8888);
                // The whole bitmap is filled with the background color before the text is drawn.
                bitmap.eraseColor(background);
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                // The left offset reuses the vertical margin top, and the baseline is set at top +
                // th.
                canvas.drawText(text, 0, text.length(), top, top + th, paint);
                Drawable drawable = new BitmapDrawable(bitmap);
                drawable.setBounds(0, 0, w, h);
                return drawable;
            }

            void setColors(int color, int background)
            {
                this.color = color;
                this.background = background;
            }

            void setTextStyle(float textSize, Typeface typeface)
            {
                this.textSize = textSize;
                this.typeface = typeface;
            }

            void setText(CharSequence text)
            {
                this.text = text;
            }

            TextBitmapSpan(int width, int height)
            {
                this.width = width;
                this.height = height;
            }
        }

    }

}
