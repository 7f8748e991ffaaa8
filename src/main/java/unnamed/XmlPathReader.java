/*
 * Wraps a StAX event reader, keeping a stack and a slash-joined path of the open element names. It
 * also turns each start element's attributes into separate events, so paths such as "item/name" or
 * "item/@id" can be matched. advance moves one event forward, returning pending attributes before
 * reading the next reader event, and updates the path. When the next event is character data, it
 * stores that text under the key of each watcher whose path matches. getText returns the value for
 * the current event, and matchesPath checks a path's suffix and depth against the stack.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class XmlPathReader {

	/**
	 * Ties a path and base depth to the results key that its text is stored under.
	 */
	final static class PathWatcher {
		public String path;
		public int depth;
		public String key;

		public PathWatcher(String path, int depth, String key) {
			this.path = path;
			this.depth = depth;
			this.key = key;
		}
	}

	/**
	 * Local names of the open elements, innermost last, so the size is the current nesting depth.
	 */
	public final Stack<String> elementStack = new Stack();

	private XMLEvent currentEvent;
	private String currentPath = "";
	private final XMLEventReader reader;

	private String key;

	private final Map<String, String> values;

	public Map<String, String> results = new HashMap<String, String>();

	private List<PathWatcher> watchers = new ArrayList<PathWatcher>();
	/**
	 * Attributes of the latest start element, handed out one by one before the reader advances
	 * further.
	 */
	private Iterator attributeIterator;

	public XmlPathReader(XMLEventReader reader, Map<String, String> values) {
		this.reader = reader;
		this.values = values;
	}

	public final String getText() throws XMLStreamException {
		if (currentEvent == null) {
			if (values == null) {
				return null;
			}
			return values.get(key);
		}
		else if (currentEvent.isAttribute()) {
			Attribute attribute = (Attribute) currentEvent;
			return attribute.getValue();
		}
		else {
			// Character data can come in successive chunks. We need
			// to advance beyond all of them.
			StringBuilder sb = new StringBuilder();
			XMLEvent event;
			// Joins every consecutive character chunk. Only an end element may follow, so an
			// element with child elements throws.
			while ((event = reader.peek()).getEventType() == XMLEvent.CHARACTERS) {
				reader.nextEvent();
				Characters characters = event.asCharacters();
				sb.append(characters.getData());
			}
			if (event.getEventType() == XMLEvent.END_ELEMENT) {
				return sb.toString();
			}
			throw new RuntimeException("Encountered unexpected event: " + event.toString());
		}
	}

	public final boolean matchesPath(String path, int depth) {
		// "." matches every position.
		if(path.equals(".")) {
			return true;
		}

		// correct our depth by the number of slashes
		// that aren't for attribute matching
		int slashIdx = -1;
		// For example, matchesPath("item/name", 1) raises depth to 2 and is true when the stack is
		// [item, name]. For matchesPath("item/@id", 1), the "/@" slash is not counted, so it is
		// true after a top-level item's id attribute.
		while ((slashIdx = path.indexOf("/", slashIdx + 1)) >= 0) {
			if (path.charAt(slashIdx + 1) != '@') {
				++depth;
			}
		}

		// if the depth matches, then just do a String.endsWith
		if (depth == elementStack.size() && currentPath.endsWith("/" + path)) {
			return true;
		}

		return false;
	}

	public final boolean atStartDocument() throws XMLStreamException {
		return reader.peek().isStartDocument();
	}

	public final XMLEvent advance() throws XMLStreamException {
		if (attributeIterator != null && attributeIterator.hasNext()) {
			this.currentEvent = (XMLEvent)attributeIterator.next();
		} else {
			this.currentEvent = reader.nextEvent();
		}

		// convert the attributes into a set of events
		if (this.currentEvent.isStartElement()) {
			StartElement element = this.currentEvent.asStartElement();
			// Replaces any attribute iterator still held from an earlier element.
			attributeIterator = element.getAttributes();
		}
		updatePath(this.currentEvent);

		// Only the first character chunk's data is stored, and a later match for the same key
		// overwrites it.
		if ( reader.hasNext() ) {
			XMLEvent nextEvent = reader.peek();
			if ( nextEvent != null && nextEvent.isCharacters() ) {
				for (final PathWatcher watcher : watchers) {
					if (matchesPath(watcher.path, watcher.depth)) {
						results.put(
							watcher.key,
							nextEvent.asCharacters().getData()
						);
					}
				}
			}
		}

		return currentEvent;
	}

	public final void addWatcher(String path, int depth, String key) {
		watchers.add(new PathWatcher(path, depth, key));
	}

	private void updatePath(XMLEvent event) {
		if (event == null) {
			return;
		}

		else if (event.isEndElement()) {
			// Rebuilding from the stack also drops any attribute suffix left on the path.
			elementStack.pop();
			currentPath = "";
			for (String currentPathElement : elementStack) {
				currentPath += "/" + currentPathElement;
			}

		} else if (event.isStartElement()) {
			// Only the local name is kept, so namespace prefixes do not affect matching.
			elementStack.push(event.asStartElement().getName().getLocalPart());
			currentPath += "/" + event.asStartElement().getName().getLocalPart();

		} else if (event.isAttribute()) {
			Attribute attribute = (Attribute) event;
			// The path is rebuilt from the stack so that successive attributes of one element do
			// not pile up.
			currentPath = "";
			for (String s : elementStack) {
				currentPath += "/" + s;
			}
			currentPath += "/@" + attribute.getName().getLocalPart();
		}
	}
}
