/*
 * Parses one fixed manifest XML file with external entity loading turned off, selects the error
 * elements under manifest/errors with XPath, and builds a ManifestError from each element's type,
 * message and url attributes. It then logs every entry. One catch covers parsing, XPath and
 * construction, so any failure is logged and ends the run.
 */
package com.welnonix.syncapp.testers;

import com.welnonix.syncapp.manifest.information.ManifestError;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManifestErrorTester {
	private static String LOG_PATTERN = "%d{ISO8601} %-10t [%-5p] %-40c{1} %m%n";
    
    private static Logger logger = Logger.getLogger(WavParser.class);
    
	public static void main(String[] args)
	{
		
		// log to console by default
        ConsoleAppender console = new ConsoleAppender(); 
        PatternLayout layout = new PatternLayout(LOG_PATTERN);
        console.setLayout(layout); 
        console.setEncoding("UTF-8"); 
        console.setThreshold(Level.ALL);
        console.activateOptions();
        
        //add appender to root logger
        Logger.getRootLogger().addAppender(console);
		
        File manifest = new File("/Users/devuser/Dropbox/ExampleCorp/Development/SyncV2/trunk/Test_Materials/empty_manifest.xml");
        Document doc = null;
        
        try{
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// don't resolve external entities
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(manifest);
			// normalize merges adjacent text nodes before the XPath query runs.
			doc.getDocumentElement().normalize();
			
			ArrayList<ManifestError> errorList = new ArrayList<ManifestError>();
			
			XPathFactory xPathfactory = XPathFactory.newInstance();
	        XPath xpath = xPathfactory.newXPath();
			
	        NodeList nodeList = null;
	        //read error entries from xml file
	        XPathExpression expr = xpath.compile("/manifest/errors/error"); 
	    	nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	        if(nodeList != null){
	        	
	        	// for each /manifest/errors/error node
	            for (int i = 0; i < nodeList.getLength(); i++) 
	            {
	                //Get nodes
	                //setup node items
	                Node item = nodeList.item(i);
	                // The expression selects only elements, so getAttributes returns a map here.
	                NamedNodeMap attributes = item.getAttributes();
	                
	                String type = null;
	                String message = null;
	                String url = null;
	                
	                Node typeNode = attributes.getNamedItem("type");
	                Node messageNode = attributes.getNamedItem("message");
	                Node urlNode = attributes.getNamedItem("url");
	                
	                // Absent attributes stay null rather than empty, so <error type="x"/> becomes
	                // ManifestError("x", null, null).
	                if(typeNode != null) {
	                	type = typeNode.getTextContent();
	                }
	                if(messageNode != null) {
	                	message = messageNode.getTextContent();
	                }
	                if(urlNode != null) {
	                	url = urlNode.getTextContent();
	                }
	                
	                errorList.add(new ManifestError(type, message, url));
	                
	            }
	        	
	        }
	        for(ManifestError me : errorList) {
	        	// Each entry is logged through its toString.
	        	logger.info(me);
	        }
        }catch(Exception ex) {
        	// Passing the exception as the message logs its toString, without a stack trace.
        	logger.error(ex);
        }
        
        
	}
}
