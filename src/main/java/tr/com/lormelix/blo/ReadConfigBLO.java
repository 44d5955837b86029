/*
 * Reads the index URL from the config.xml resource beside this class: the text of the first
 * indexUrl element inside the first information element, or null when there is none or anything
 * fails.
 */
package tr.com.lormelix.blo;

import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.utils.BaseUtil;

public class ReadConfigBLO {

    public String getIndexUrl() {

        try {
            // The resource is resolved relative to this class's package; a missing one gives null
            // here, and the resulting exception is caught below.
            URL url = ReadConfigBLO.class.getResource("config.xml");
            URLConnection conn = url.openConnection();
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // External entities and the external DTD are switched off, so parsing reads only the
            // resource itself.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(conn.getInputStream());
            doc.getDocumentElement().normalize();

            // Without an information element, item(0) is null and the next line fails, ending in
            // the catch.
            Element settElem = (Element) doc.getElementsByTagName("information").item(0);
            String indexUrl = null;
            final NodeList indexUrlNodes = settElem.getElementsByTagName("indexUrl");
            if(indexUrlNodes.getLength()>0)
                indexUrl = settElem.getElementsByTagName("indexUrl").item(0).getTextContent();
           
            return indexUrl;

        } catch (Exception e) {
            // Any failure is logged at INFO level and yields null, the same result as a missing
            // indexUrl.
            BaseUtil.printLog(LogType.INFO, "Started Index Url is not setted!");
            return null;
        }
    }
}
