/*
 * Models an XML property list as a tree of nodes, reads one whose root is a dict from a file, and
 * writes it back as text. Reading parses with the JDK DOM parser, then readNode turns each element
 * into a ValueNode, StringNode, ArrayNode or DictionaryNode; writing walks the tree through write,
 * indenting each level by a tab. Dictionaries keep keys in insertion order, so a file read and
 * written again keeps its key order. setSupport and indicatesSupportFor record a capability either
 * as an array of strings or as a dictionary of booleans.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Plist
{
    /**
     * These defaults make a leaf ignore setSupport and report no support; the collections and
     * StringNode override them.
     */
    public abstract static class PlistNode
    {
        public boolean isCollection()
        {
            return false;
        }

        /**
         * Marks a collection as supporting the given value: an array gets it as a string, a
         * dictionary gets it as a key set to true.
         */
        public void setSupport(String value)
        {
        }

        /**
         * Whether the node is the given string, or a collection that holds it as a string or as a
         * key set to true.
         */
        public boolean indicatesSupportFor(String value)
        {
            return false;
        }

        /**
         * Package-private, so only code in this package writes nodes.
         */
        abstract void write(StringBuilder out, String indent);
    }

    /**
     * A leaf: string, integer, real, date, data, true or false.
     */
    public static class ValueNode extends PlistNode
    {
        public ValueNode(String type, String value)
        {
            m_type = type;
            m_value = value;
        }

        public String getValue()
        {
            return m_value;
        }

        @Override
        public boolean equals(Object other)
        {
            // Type and value both count, so StringNode("x") equals ValueNode("string", "x"), while
            // integer 1 differs from string 1.
            return other instanceof ValueNode && m_type.equals(((ValueNode) other).m_type)
                && m_value.equals(((ValueNode) other).m_value);
        }

        @Override
        public int hashCode()
        {
            return m_type.hashCode() * 31 + m_value.hashCode();
        }

        void write(StringBuilder out, String indent)
        {
            // true and false carry no text and are written self-closing, as <true/>.
            if (m_type.equals("true") || m_type.equals("false"))
            {
                out.append(indent).append('<').append(m_type).append("/>\n");
            }
            else
            {
                out.append(indent).append('<').append(m_type).append('>').append(escape(m_value))
                    .append("</").append(m_type).append(">\n");
            }
        }

        private final String m_type;
        private final String m_value;
    }

    public static class StringNode extends ValueNode
    {
        public StringNode(String value)
        {
            super("string", value);
        }

        @Override
        public boolean indicatesSupportFor(String value)
        {
            return getValue().equals(value);
        }
    }

    public static class ArrayNode extends PlistNode
    {
        public boolean isCollection()
        {
            return true;
        }

        public void setSupport(String value)
        {
            // Skips values already present, so calling setSupport("a") twice on an empty array
            // leaves one string.
            if (!indicatesSupportFor(value))
            {
                addString(value);
            }
        }

        public boolean indicatesSupportFor(String value)
        {
            for (PlistNode node : m_nodes)
            {
                // Only string items count; a dict or a true inside the array never signals
                // support.
                if (node instanceof StringNode && node.indicatesSupportFor(value))
                {
                    return true;
                }
            }
            return false;
        }

        public void addString(String value)
        {
            addNode(new StringNode(value));
        }

        public void addNode(PlistNode node)
        {
            m_nodes.add(node);
        }

        public int nodeCount()
        {
            return m_nodes.size();
        }

        public PlistNode getNode(int index)
        {
            return m_nodes.get(index);
        }

        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<array>\n");
            for (PlistNode node : m_nodes)
            {
                node.write(out, indent + "\t");
            }
            out.append(indent).append("</array>\n");
        }

        private List<PlistNode> m_nodes = new ArrayList<PlistNode>();
    }

    public static class DictionaryNode extends PlistNode
    {
        public boolean isCollection()
        {
            return true;
        }

        public void setSupport(String value)
        {
            putBoolean(value, true);
        }

        public boolean indicatesSupportFor(String value)
        {
            // putBoolean and a parsed <true/> both give type true with empty text, so either
            // matches; a missing key yields null, which equals rejects.
            return new ValueNode("true", "").equals(m_nodes.get(value));
        }

        public PlistNode getNode(String key)
        {
            return m_nodes.get(key);
        }

        private void putNode(String key, PlistNode node)
        {
            // Replacing a key keeps its original position in the LinkedHashMap; readNode can call
            // this private method because it belongs to the enclosing class.
            m_nodes.put(key, node);
        }

        public void putString(String key, String value)
        {
            putNode(key, new StringNode(value));
        }

        public void putBoolean(String key, boolean value)
        {
            putNode(key, new ValueNode(value ? "true" : "false", ""));
        }

        public void putData(String key, byte[] value)
        {
            // Stores the bytes as standard Base64 text, which write then puts inside a data
            // element.
            putNode(key, new ValueNode("data", Base64.getEncoder().encodeToString(value)));
        }

        public ArrayNode putArray(String key)
        {
            ArrayNode array = new ArrayNode();
            putNode(key, array);
            return array;
        }

        public DictionaryNode putDictionary(String key)
        {
            DictionaryNode dictionary = new DictionaryNode();
            putNode(key, dictionary);
            return dictionary;
        }

        /**
         * Merges the key and value pairs of a dictionary's content, such as
         * "&lt;key&gt;k&lt;/key&gt;&lt;string&gt;v&lt;/string&gt;", replacing the values of keys
         * already present.
         */
        public void addDictionaryFragment(String fragment) throws IOException
        {
            // Wrapping the fragment in dict tags lets it parse as one dictionary; malformed text
            // or an unpaired key raises IOException before anything merges. putAll keeps existing
            // keys in place and appends new ones.
            Element dict = parse(new InputSource(new StringReader("<dict>" + fragment + "</dict>")));
            m_nodes.putAll(((DictionaryNode) readNode(dict)).m_nodes);
        }

        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<dict>\n");
            for (Map.Entry<String, PlistNode> entry : m_nodes.entrySet())
            {
                // Keys are escaped like values, so a key a<b is written as a&lt;b.
                out.append(indent).append("\t<key>").append(escape(entry.getKey())).append("</key>\n");
                entry.getValue().write(out, indent + "\t");
            }
            out.append(indent).append("</dict>\n");
        }

        private Map<String, PlistNode> m_nodes = new LinkedHashMap<String, PlistNode>();
    }

    public Plist()
    {
    }

    public static Plist newFromFile(File file) throws IOException
    {
        Element root = parse(new InputSource(file.toURI().toString()));
        // Only a plist root whose first child element is a dict is accepted; an array root or a
        // bare dict root fails with IOException.
        Element dict = root.getNodeName().equals("plist") ? firstElement(root.getFirstChild()) : null;
        if (dict == null || !dict.getNodeName().equals("dict"))
        {
            throw new IOException(file.getPath() + " is not a dictionary property list.");
        }
        Plist plist = new Plist();
        plist.m_root = (DictionaryNode) readNode(dict);
        return plist;
    }

    public DictionaryNode getRootDictionary()
    {
        return m_root;
    }

    public String getXMLString()
    {
        StringBuilder out = new StringBuilder();
        // Every output starts with this header and DOCTYPE, so a file read by newFromFile and
        // written back gains them even if it lacked them.
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        out.append("<plist version=\"1.0\">\n");
        m_root.write(out, "");
        out.append("</plist>\n");
        return out.toString();
    }

    private static Element parse(InputSource source) throws IOException
    {
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // the plist DTD is only named, never read
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // DefaultHandler ignores warnings and recoverable errors but throws on fatal ones, so
            // only malformed XML fails, and the SAXException becomes an IOException carrying its
            // message.
            builder.setErrorHandler(new DefaultHandler());
            Document document = builder.parse(source);
            return document.getDocumentElement();
        }
        catch (SAXException | ParserConfigurationException e)
        {
            throw new IOException("Malformed property list: " + e.getMessage());
        }
    }

    private static PlistNode readNode(Element element) throws IOException
    {
        String type = element.getNodeName();
        if (type.equals("dict"))
        {
            DictionaryNode dict = new DictionaryNode();
            // Children alternate key and value, with whitespace and comments skipped between them;
            // a missing value or a non-key where a key belongs fails, and a repeated key keeps the
            // later value at the earlier position.
            for (Element key = firstElement(element.getFirstChild()); key != null; )
            {
                Element value = firstElement(key.getNextSibling());
                if (!key.getNodeName().equals("key") || value == null)
                {
                    throw new IOException("Malformed property list: a dict needs key and value pairs.");
                }
                dict.putNode(key.getTextContent(), readNode(value));
                key = firstElement(value.getNextSibling());
            }
            return dict;
        }
        if (type.equals("array"))
        {
            ArrayNode array = new ArrayNode();
            for (Element item = firstElement(element.getFirstChild()); item != null; item = firstElement(item.getNextSibling()))
            {
                array.addNode(readNode(item));
            }
            return array;
        }
        if (type.equals("string"))
        {
            return new StringNode(element.getTextContent());
        }
        // Matches whole names, so integer passes but integers fails; the text is kept unparsed, so
        // <integer>42</integer> stores "42".
        if (type.matches("integer|real|date|data|true|false"))
        {
            return new ValueNode(type, element.getTextContent());
        }
        throw new IOException("Malformed property list: unexpected element " + type + ".");
    }

    private static Element firstElement(Node node)
    {
        // Skips text, comments and other non-element nodes, returning null once the siblings run
        // out.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
        {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text)
    {
        // & is replaced first so the entities added after it are not escaped again: a<b&c becomes
        // a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private DictionaryNode m_root = new DictionaryNode();
}
