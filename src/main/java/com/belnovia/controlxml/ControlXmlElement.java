package com.belnovia.controlxml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the control-file and delay elements: DOM helpers to read an element's attributes and
 * children by name.
 */
public class ControlXmlElement {

	/** The value of the named attribute, or null when the node or the attribute is absent. */
	protected String getAttr(Node node, String attrName) {
		if (node == null)
			return null;
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null)
			return null;
		Node attr = attributes.getNamedItem(attrName);
		return attr == null ? null : attr.getNodeValue();
	}

	/** The first child named nodeName ("#text" for the text), or null when there is none. */
	protected Node getChild(Node node, String nodeName) {
		if (node == null)
			return null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals(nodeName))
				return child;
		}
		return null;
	}
}
