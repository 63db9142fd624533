// Stand-in for the host server's (MVP) object store: a tree of objects under their dotted ids, the rules
// that its clients call by name and the methods of its objects. The host's own rules and methods are in
// host.Host; a rule "<Service>.<Prefix>.<Name>" is the class <service>.rules.<Prefix><Name> of that service.
package core;

import host.Host;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Enumeration;

public final class ObjectStore {

	private static MapElem _root = new MapElem();

	private ObjectStore() {
	}

	public static MapElem getRoot() {
		return _root;
	}

	public static void setRoot(MapElem root) {
		_root = root;
	}

	public static Element callRule(String name, ListElem parameters) {
		String[] parts = name.split("\\.");
		if (parts.length != 3 || parts[0].equals("Host")) return Host.rule(name, parameters);
		String className = Character.toLowerCase(parts[0].charAt(0)) + parts[0].substring(1) + ".rules." + parts[1] + parts[2];
		return operation(className, parameters, "rule " + name).eval(NullElem.getInstance(), parameters);
	}

	public static Element callMethod(String objectId, String method, ListElem parameters) {
		return callMethod(getObject(objectId), method, parameters);
	}

	/** A host method, else the method class of the package that the object names (a service's plug-in). */
	public static Element callMethod(Element object, String method, ListElem parameters) {
		Element result = Host.method(object, method, parameters);
		if (result != null) return result;
		if (!object.hasChild("package")) throw new NoSuchElementException("method " + method);
		String className = object.getChild("package").stringValue() + "." + method;
		return operation(className, parameters, "method " + method).eval(object, parameters);
	}

	private static OperationElem operation(String className, ListElem parameters, String what) {
		try {
			Class<?> c = Class.forName(className);
			try {
				Constructor<?> withParameters = c.getConstructor(ListElem.class);
				return (OperationElem) withParameters.newInstance(parameters);
			} catch (NoSuchMethodException e) {
				return (OperationElem) c.getConstructor().newInstance();
			}
		} catch (ClassNotFoundException e) {
			throw new NoSuchElementException(what);
		} catch (ReflectiveOperationException e) {
			throw new ObjectStoreException("cannot make " + className + ": " + e);
		}
	}

	public static Element getObject(String objectId) {
		return evalElement(_root, objectId);
	}

	public static Element evalElement(Element element, String dottedPath) {
		for (String name : dottedPath.split("\\.")) element = element.getChild(name);
		return element;
	}

	public static void print(PrintWriter out, String linePrefix, String header, Element element, int depth) {
		for (String line : (header + render(element, depth)).split("\n", -1)) out.println(linePrefix + line);
		out.flush();
	}

	/** The element in the request syntax of the start (host.Main). */
	public static String render(Element element) {
		return render(element, Integer.MAX_VALUE);
	}

	private static String render(Element element, int depth) {
		if (element == null || element instanceof NullElem) return "null";
		if (element instanceof StringElem) return element.stringValue() == null ? "null" : quote(element.stringValue());
		if (element instanceof IntegerElem || element instanceof BooleanElem) return element.stringValue();
		if (element instanceof ObjectElem) return "<object " + element.objectValue().getClass().getName() + ">";
		if (!(element instanceof NonterminalElem)) return "<" + element.getClass().getName() + ">";
		if (depth <= 0) return element instanceof MapElem ? "{...}" : "[...]";
		StringBuilder text = new StringBuilder();
		Enumeration names, children;
		synchronized (element) {
			names = ((NonterminalElem) element).getChildNames();
			children = ((NonterminalElem) element).getChildren();
		}
		while (children.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (text.length() > 0) text.append(element instanceof MapElem ? ", " : " ");
			if (element instanceof MapElem) text.append(name.matches("[A-Za-z_][\\w.-]*") ? name : quote(name)).append(": ");
			text.append(render((Element) children.nextElement(), depth - 1));
		}
		return element instanceof MapElem ? "{" + text + "}" : "[" + text + "]";
	}

	private static String quote(String s) {
		StringBuilder q = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') q.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) q.append(String.format("\\u%04x", (int) c));
			else q.append(c);
		}
		return q.append('"').toString();
	}
}
