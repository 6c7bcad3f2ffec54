package me.lanlalin.ppme.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CompXmlParser extends DefaultHandler
{
	/**
	 * 标签 ：comp
	 */
    public class CompModel
    {
        public String compId;
        public String compName;

        @Override
        public String toString()
        {
            return "CompXmlModel{" +
                    "id='" + compId + '\'' +
                    ", name='" + compName + '\'' +
                    '}';
        }

        public void setId(String compId)
        {
            this.compId = compId;
        }

        public void setName(String compName)
        {
            this.compName = compName;
        }

        public String getId()
        {
            return compId;
        }

        public String getName()
        {
            return compName;
        }
    }

    private List<CompModel> comps = new ArrayList<CompModel>();
    CompModel currentComp = new CompModel();

    public List<CompModel> getComps()
    {
        return comps;
    }

    @Override
    public void startDocument()
    {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attr)
    {
        if (qName.equals("comp"))
        {
            currentComp = new CompModel();
            currentComp.setId(attr.getValue(0));
            currentComp.setName(attr.getValue(1));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {

    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        if (qName.equals("comp"))
        {
            comps.add(currentComp);
        }
    }
}
