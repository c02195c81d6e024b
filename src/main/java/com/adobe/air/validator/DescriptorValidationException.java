/*
 * Gathers descriptor problems into one IOException: the constructor takes the first Message,
 * appendErrorMessage adds more in order, and getMessage prints them all, one per line.
 */
package com.adobe.air.validator;

import com.adobe.air.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries every problem found in a descriptor.
 */
public class DescriptorValidationException extends IOException
{
    public DescriptorValidationException(Message message)
    {
        m_messages.add(message);
    }

    public void appendErrorMessage(Message message)
    {
        m_messages.add(message);
    }

    public List<Message> getMessages()
    {
        // The list itself is returned, so messages added through it also show up in getMessage.
        return m_messages;
    }

    public String getMessage()
    {
        StringBuilder text = new StringBuilder();
        for (Message message : m_messages) {
            // No newline goes before the first message, so two messages print as "first\nsecond"
            // with no leading or trailing break.
            text.append(text.length() == 0 ? "" : "\n").append(message);
        }
        return text.toString();
    }

    private List<Message> m_messages = new ArrayList<Message>();
}
