/*
 * Checks an XML descriptor depth first from the document element against the tree of ElementInfo
 * nodes that a subclass builds in createElementInfoTree. For each element it checks the attributes
 * first, then the element's own trimmed text through validateElement, then its children against
 * their allowed counts. It recurses into each accepted child before moving to the next, so a
 * subclass's hooks see a parent's values before its children's and can keep state between calls.
 * Every problem goes to dispatchError, which forwards it to the Descriptor given to setDescriptor.
 */
package com.adobe.air.validator;

import com.adobe.air.Descriptor;
import com.adobe.air.ErrorCodes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Walks a descriptor document against a tree of the elements and attributes it may hold, and
 * hands every element's text to validateElement. Element paths join local names with dots, e.g.
 * "application.initialWindow.content".
 */
public abstract class DescriptorValidator
{
    /** an application or extension id */
    protected static final String ID_PATTERN = "[A-Za-z0-9\\-\\.]{1,212}";
    /** up to three numbers of up to three digits */
    protected static final String VERSION_NUMBER_PATTERN = "\\d{1,3}(\\.\\d{1,3}){0,2}";

    /**
     * Names an attribute by its qualified name as walk reads it, e.g. "xml:lang", and says whether
     * walk reports it when it is missing.
     */
    public static class AttributeInfo
    {
        public AttributeInfo(String name, boolean required)
        {
            this.name = name;
            this.required = required;
        }

        public final String name;
        public final boolean required;
    }

    /**
     * Describes one allowed element: how often it may occur under its parent, and which children
     * and attributes it may have. Insertion-ordered maps keep the missing-element errors in
     * declaration order.
     */
    public static class ElementInfo
    {
        /**
         * @param max the most occurrences allowed, -1 for no limit
         */
        public ElementInfo(String name, int min, int max)
        {
            this.name = name;
            this.min = min;
            this.max = max;
        }

        public ElementInfo addChild(ElementInfo child)
        {
            // The map is keyed by name, so a second child of the same name replaces the first.
            // Returning the child lets calls chain, as in addChild(a).addChild(b).
            children.put(child.name, child);
            return child;
        }

        public ElementInfo getChild(String name)
        {
            return children.get(name);
        }

        public void removeChild(String name)
        {
            children.remove(name);
        }

        public void addAttribute(AttributeInfo attribute)
        {
            attributes.put(attribute.name, attribute);
        }

        public final String name;
        public final int min;
        public final int max;
        /**
         * Whether text may stand beside child elements.
         */
        public boolean contentTypeMixed;
        private Map<String, ElementInfo> children = new LinkedHashMap<String, ElementInfo>();
        private Map<String, AttributeInfo> attributes = new LinkedHashMap<String, AttributeInfo>();
    }

    /**
     * The descriptor that problems are reported to; none while it is unset.
     */
    public void setDescriptor(Descriptor descriptor)
    {
        _descriptor = descriptor;
    }

    public void validate(Document document)
    {
        ElementInfo root = createElementInfoTree();
        Element element = document.getDocumentElement();
        // Only the local name is compared. When it differs, nothing else is checked and one
        // unexpected-element error names the actual root.
        if (!root.name.equals(element.getLocalName()))
        {
            dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, element.getLocalName());
            return;
        }
        // The root's namespace becomes the one that every descendant must share.
        walk(element, root, root.name, element.getNamespaceURI());
    }

    private void walk(Element element, ElementInfo info, String path, String namespace)
    {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            String name = attribute.getNodeName();
            // DOM exposes namespace declarations as attributes, but the tree never declares them,
            // so they are skipped rather than reported.
            if (name.equals("xmlns") || name.startsWith("xmlns:"))
            {
                continue;
            }
            // Attributes are matched by qualified node name, so a prefixed attribute must be
            // declared with the same prefix.
            if (!info.attributes.containsKey(name))
            {
                dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, path + "@" + name);
            }
            else if (!validateAttribute(path, name, attribute.getNodeValue()))
            {
                dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID, path + "@" + name);
            }
        }
        // Required attributes need this separate pass, because the loop above only sees attributes
        // that are present.
        for (AttributeInfo attribute : info.attributes.values())
        {
            if (attribute.required && !element.hasAttribute(attribute.name))
            {
                dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_REQUIRED, path + "@" + attribute.name);
            }
        }

        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Text and CDATA pieces are joined across any elements and comments between them, so
            // "a<!--c-->b" gives "ab".
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(child.getNodeValue());
            }
            hasChildren |= child.getNodeType() == Node.ELEMENT_NODE;
        }
        String value = text.toString().trim();
        // Text beside child elements is refused unless contentTypeMixed is set, and in that case
        // validateElement is not called for this element at all. Whitespace-only text between
        // children trims to empty and passes.
        if (hasChildren && !info.contentTypeMixed && value.length() > 0)
        {
            dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, path);
        }
        else if (!validateElement(path, value))
        {
            dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID, path);
        }

        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            String name = child.getLocalName();
            String childPath = path + "." + name;
            // A child outside the root namespace, or one not declared under this element, is
            // reported and not descended into.
            ElementInfo childInfo = namespace.equals(child.getNamespaceURI()) ? info.getChild(name) : null;
            if (childInfo == null)
            {
                dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, childPath);
                continue;
            }
            // Children are counted per local name. With max 1, the second occurrence raises
            // not-unique, and it and every later one are neither walked nor validated.
            int count = counts.containsKey(name) ? counts.get(name) + 1 : 1;
            counts.put(name, count);
            if (childInfo.max != -1 && count > childInfo.max)
            {
                dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_NOT_UNIQUE, childPath);
                continue;
            }
            walk((Element) child, childInfo, childPath, namespace);
        }
        // Minimums are checked after all children are counted. A child with min 1 that never
        // appears counts as 0 and is reported as required.
        for (ElementInfo childInfo : info.children.values())
        {
            Integer count = counts.get(childInfo.name);
            if ((count == null ? 0 : count) < childInfo.min)
            {
                dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_REQUIRED, path + "." + childInfo.name);
            }
        }
    }

    /**
     * Create a full tree of ElementInfo objects describing the descriptor
     * @return the root element
     */
    protected abstract ElementInfo createElementInfoTree();

    /**
     * Checks an element's text (trimmed), and records it for the accessors.
     * @return false for an invalid value
     */
    protected boolean validateElement(String elementPath, String value)
    {
        // Accepts everything; an override may call this first to get a base result.
        return true;
    }

    /**
     * Checks an attribute's value; called before the element's own validateElement.
     */
    protected boolean validateAttribute(String elementPath, String name, String value)
    {
        return true;
    }

    protected void dispatchError(int code, String... args)
    {
        // With no descriptor set, errors are dropped and validation carries on. The value -1 is
        // passed for both numeric arguments.
        if (_descriptor != null)
        {
            _descriptor.dispatchError(code, -1, -1, args);
        }
    }

    /**
     * Whether packages of this namespace may still be signed under the older certificate
     * migration rules.
     */
    public boolean migrationGracePeriodInEffect()
    {
        return false;
    }

    public boolean usePackageSignatureForTimestamps()
    {
        return true;
    }

    private Descriptor _descriptor;
}
