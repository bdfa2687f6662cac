/*
 * Reads the themed-routes XML with SAX, building one ThemedRouteInfo per record and appending it
 * to a list owned by the caller. startElement pushes the element's local name onto a
 * slash-separated path and resets the text buffer. endElement matches the tail of that path to
 * pick the field, then pops the last segment. Text is gathered across characters calls because SAX
 * may split one element's text.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThemedRoutesResponseHandler extends DefaultHandler {

    String xPath = "";
    private String innerText;
    private ArrayList<ThemedRouteInfo> themedRouteInfos;
    private ThemedRouteInfo currentRecord;

    public ThemedRoutesResponseHandler(ArrayList<ThemedRouteInfo> themedRouteInfos) {
        this.themedRouteInfos = themedRouteInfos;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        innerText += new String(ch, start , length);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Matches use the path before it is popped, so inside root, record and image the path is
        // "/root/record/image"; the record itself is added to the list when its own end tag closes
        // "/root/record".
        if (xPath.endsWith("/record/routeID"))
            currentRecord.id = innerText;
        else if (xPath.endsWith("/record/lastContentChange")) {
            // Dates are expected in the form "yyyy-MM-dd HH:mm:ss Z"; text that cannot be parsed
            // leaves the time at 0 rather than failing the whole parse.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            try {
                Date date = df.parse(innerText);
                currentRecord.lastContentUpdate = date.getTime();
            } catch (ParseException e) {
                currentRecord.lastContentUpdate = 0;
            }
        }
        else if (xPath.endsWith("/record/lastRouteChange")) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            try {
                Date date = df.parse(innerText);
                currentRecord.lastRouteUpdate = date.getTime();
            } catch (ParseException e) {
                currentRecord.lastRouteUpdate = 0;
            }
        }
        else if (xPath.endsWith("/record/image")) {
            currentRecord.image = innerText;
        }
        else if(xPath.endsWith("/record"))
            themedRouteInfos.add(currentRecord);

        StringBuilder sb = new StringBuilder(xPath);
        // Removes the last "/name" segment, turning "/root/record/image" back into "/root/record".
        sb.delete(xPath.lastIndexOf("/"),xPath.length());

        xPath = sb.toString();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        innerText = "";
        xPath += "/" + localName;

        if(qName.equals("record"))
            currentRecord = new ThemedRouteInfo();
    }

    public class ThemedRouteInfo {
        public String id;
        public long lastContentUpdate = 0;
        public long lastRouteUpdate = 0;
        public String image;
    }
}
