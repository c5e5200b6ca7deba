/*
 * Fills one Message through chained setters that each return the builder. build returns that same
 * instance on every call, so any setter called after build still changes the message already
 * built.
 */
package com.galteria.communication.messages;

public class MessageBuilder
{
	Message mMessage = new Message();
	
	public MessageBuilder setPayload(MessagePayload payload)
	{
		mMessage.setPayload(payload);
		return(this);
	}

	public MessageBuilder setAction(Message.Action action)
	{
		mMessage.setAction(action);
		return(this);
	}

	public MessageBuilder setSource(String source)
	{
		mMessage.setSource(source);
		return(this);
	}

	public MessageBuilder setDestination(String destination)
	{
		mMessage.setDestination(destination);
		return(this);
	}



	public Message build()
	{
		return(mMessage);
	}
}
