/*
 * Rule operation that turns a source keyword into a string value for a named store object. eval
 * fetches the object named by the first parameter and branches on the keyword in the second. The
 * value comes from one of these: the display name cleaned by tweakName, fields under the object's
 * configuration, contact and address data read through its "_printServerWeAreTalkingThrough"
 * child, the connecting port, or a free expression after a "printer." or "printServer." prefix. A
 * NoSuchElementException inside a branch's try block yields an empty string rather than an error.
 */
package eventManager.rules;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

public class GetSourceData extends OperationElem {

	public GetSourceData() {
		super();
	}

	public GetSourceData(ListElem theParameters) {
	}

	// Utility function to tweak the name so it better fits what the user expects.
	public String tweakName(String name) {

		// Text between a pair of colons is collected in bracket and replaced at the closing colon.
		// For example, "HP:parallelPort1:" becomes "HP:parallel 1". A segment starting with
		// "integratedPort", or any other unrecognised text, is dropped together with both colons,
		// so "X:integratedPort1:" becomes "X".
		int length = name.length();
		StringBuffer output = new StringBuffer(length);
		output.setLength(0);
		boolean inBracket = false;
		StringBuffer bracket = new StringBuffer(1);

		for (int i = 0; i < length; i++) {
			char thisChar = name.charAt(i);
			switch (thisChar) {

				case':':
					if (inBracket == false) {
						inBracket = true;
						bracket = new StringBuffer(length);
					}
					else {
						inBracket = false;
						// Trimming lets a segment with surrounding spaces, such as ":
						// parallelPort2 :", still match.
						String innerText = bracket.toString().trim();
						String convert = "";
						if (innerText.startsWith("integratedPort"))
							convert = "";
						else if (innerText.equals("parallelPort1"))
							convert = "parallel 1";
						else if (innerText.equals("parallelPort2"))
							convert = "parallel 2";

						if (convert.equals(""))
							;
						else {
							output.append(":");
							output.append(convert);
						}
					}
					break;

				default:
					if (inBracket == true)
						bracket.append(thisChar);
					else
						output.append(thisChar);
					break;
			}
		}
		// A colon that was never closed leaves a pending segment, which is put back as written, so
		// "A:b" stays "A:b".
		if (inBracket == true) {
			output.append(":");
			output.append(bracket);
		}

		return output.toString();
	}

	public Element eval(Element theContext, ListElem theParameters) throws ObjectStoreException {
		// Parameter 0 is the object name and parameter 1 the source keyword; every keyword match
		// below is case-sensitive.
		String objectName = theParameters.getChild(0).stringValue();
		String source = theParameters.getChild(1).stringValue();

		Element newValue;
		Element object = ObjectStore.getObject(objectName);

		if (source.equals("name")) {
			try {
				// The name comes from calling the object's "getName" method rather than from a
				// stored child.
				StringElem rawName = (StringElem) ObjectStore.callMethod(objectName, "getName", new ListElem());
				String name = rawName.stringValue();
				name = tweakName(name);
				newValue = new StringElem(name);
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		}
		else if (source.equals("model"))
			try {
				newValue = new StringElem(object.getChild("configuration").getChild("summary").getChild("modelName").stringValue());
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		else if (source.equals("serialNumber"))
			try {
				newValue = new StringElem(object.getChild("configuration").getChild("summary").getChild("serialNumber").stringValue());
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		else if (source.equals("propertyTag"))
			try {
				newValue = new StringElem(object.getChild("configuration").getChild("summary").getChild("propertyTag").stringValue());
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		else if (source.equals("pageCount"))
			try {
				newValue = new StringElem(object.getChild("configuration").getChild("statistics").getChild("lifetimePageCount").stringValue());
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		else if (source.equals("manufacturer"))
			try {
				newValue = new StringElem(object.getChild("manufacturer").stringValue());
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		else if (source.equals("contactName")) {
			// The print server element is fetched outside the try, so only missing fields below it
			// are turned into an empty string.
			Element printServer = object.getChild("_printServerWeAreTalkingThrough");
			try {
				newValue = new StringElem(printServer.getChild("configuration").getChild("contactName").stringValue());
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		}
		else if (source.equals("contactLocation")) {
			Element printServer = object.getChild("_printServerWeAreTalkingThrough");
			try {
				newValue = new StringElem(printServer.getChild("configuration").getChild("contactLocation").stringValue());
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		}

		else if ((source.equals("address")) || (source.equals("ipAddress")) || (source.equals("ipHostname")) || (source.equals("ipxAddress"))) {
			// All four address keywords share one path: the IP transport address's display string
			// is read first. IPX is used for "ipxAddress", or as a fallback when "address" found
			// no IP text.
			String newString = "";
			Element printServer = object.getChild("_printServerWeAreTalkingThrough");

			if (!source.equals("ipxAddress"))
				try {
					Element addressRef = ObjectStore.callMethod(printServer, "getTransportAddress", new ListElem().add("IP"));
					StringElem displayString = (StringElem) ObjectStore.callMethod(addressRef, "getDisplayString", new ListElem());
					String fullAddress = displayString.stringValue();

					if (source.equals("address"))
						newString = fullAddress;

					else if (source.equals("ipAddress") || source.equals("ipHostname")) {
						// The display string is split at parentheses: for "abc(def)", ipAddress
						// takes "abc" (before the first "(") and ipHostname takes "def" (between
						// it and the first ")").
						int onParen = fullAddress.indexOf("(");

						if (source.equals("ipAddress"))
							newString = fullAddress.substring(0, onParen);

						else if (source.equals("ipHostname"))
							newString = fullAddress.substring(onParen + 1, fullAddress.indexOf(")"));
					}

				}
				catch (NoSuchElementException exception) {
					newValue = new StringElem("");
				}

			if ((source.equals("ipxAddress")) || (source.equals("address") && newString.equals("")))
				try {
					Element addressRef = ObjectStore.callMethod(printServer, "getTransportAddress", new ListElem().add("IPX"));
					StringElem displayString = (StringElem) ObjectStore.callMethod(addressRef, "getDisplayString", new ListElem());
					newString = displayString.stringValue();
				}
				catch (NoSuchElementException exception) {
					newValue = new StringElem("");
				}

			// Whatever the IP and IPX steps left in newString becomes the result, an empty string
			// when both lookups failed.
			newValue = new StringElem(newString);
		}
		else if (source.equals("port")) {
			Element printServer = object.getChild("_printServerWeAreTalkingThrough");
			// The server's element name is the key, under the object's "connectedDevices" child,
			// for the object's link to that server.
			String serverName = printServer.getName();
			try {
				// Dropping the last character strips one trailing port digit, so "integratedPort1"
				// matches and yields an empty string; other port names are returned whole.
				String portName = object.getChild("connectedDevices").getChild(serverName).getChild("connectedToPrintServerVia").stringValue();
				// Because the "integrated port" on a printer
				// is really just an incarnation of the
				// current print server, don't bother putting that
				// into the variable.

				if (portName.substring(0, portName.length() - 1).equals("integratedPort")) {
					newValue = new StringElem("");
				}
				else
					newValue = new StringElem(portName);
			}
			catch (NoSuchElementException e) {
				newValue = new StringElem("");
			}
		}
		else if (source.startsWith("printer.")) {
			try {
				// Offset 8 is the length of "printer.", leaving an expression evaluated against
				// the object itself. Any exception, not only a missing element, yields an empty
				// string, and the branch returns directly.
				String subexp = source.substring(8);
				log.write("action", Severity.WARNING, "Evaluating backdoor keyword " + "printer." + subexp);
				Element returnVal = ObjectStore.evalElement(object, subexp);
				newValue = new StringElem(returnVal.stringValue());
				return newValue;
			}
			catch (Exception e) {
				return new StringElem("");
			}
		}
		else if (source.startsWith("printServer.")) {
			try {
				// Offset 12 is the length of "printServer."; the rest is evaluated against the
				// print server child instead of the object.
				String subexp = source.substring(12);
				log.write("action", Severity.WARNING, "Evaluating backdoor keyword " + "printServer." + subexp);
				Element printServer = object.getChild("_printServerWeAreTalkingThrough");
				Element returnVal = ObjectStore.evalElement(printServer, subexp);
				newValue = new StringElem(returnVal.stringValue());
				return newValue;
			}
			catch (Exception e) {
				return new StringElem("");
			}
		}
		else {
			// Unknown keywords are logged and give an empty string rather than an error.
			log.write("action", Severity.WARNING, "" + "No such source keyword \"" + source + "\"");
			return new StringElem("");
		}

		return newValue;

	}

} /* GetSourceData  */
