/*
 * Applies an XSLT stylesheet read from one stream to an XML document read from another. The
 * stylesheet is first compiled into a Templates object by the default JAXP TransformerFactory, and
 * a Transformer made from it does the work. Output goes to the given stream, or is returned in a
 * StringBuffer when no stream is passed. Failures are logged and yield null.
 */
package com.quavilor.util.jmx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jboss.logging.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class AutoUpgradeTransformer extends Thread {
    private String CLASS_NAME = "AutoUpgradeTransformer";
    private Logger log = null;

    public StringBuffer transform(InputStream xmlInputStream, InputStream xslInputStream,
                                  OutputStream outStream)
    throws IOException, MalformedURLException, SAXParseException, SAXException {

        // The logger is set here on each call, and buildTemplate logs through it, so it has to be
        // assigned before buildTemplate runs.
        log = Logger.getLogger(CLASS_NAME);

        //Compile the stylesheet into a Templates object and use a Transformer
        //created from it to apply the stylesheet to the XML document.

        /**
         * Processing XML Document with XSLT
         */
        StreamSource xmlSource = new StreamSource(xmlInputStream);
        StreamSource xslSource = new StreamSource(xslInputStream);

        try {
            Templates template = buildTemplate(xslSource);
            // A stylesheet that fails to compile has already been logged by buildTemplate, so null
            // is returned with no further message.
            if (template == null)
                return null;
            Transformer transformer = template.newTransformer();

            if (outStream == null) {
                StringWriter sw = new StringWriter();
                transformer.transform(xmlSource, new StreamResult(sw));
                return (sw.getBuffer());
            }
            transformer.transform(xmlSource, new StreamResult(outStream));

        } catch (Exception err) {
            log.error("Error in XSLT Transformation: " + err.getMessage());
        }
        // Reached both after streaming to outStream and after any caught failure, so a null result
        // alone does not mean an error.
        return null;
    }

    private Templates buildTemplate(StreamSource source) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            return (factory.newTemplates(source));
        } catch (Exception e) {
            log.error("Error building template: " + e.getMessage());
            return null;
        }
    }
}
