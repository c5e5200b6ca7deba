/*
 * Lets a payload be built from web JSON, encoded as a string and identified by id.
 */
package com.galteria.state;

import com.galteria.communication.messages.MessagePayload;

public abstract interface WebRequestable {

    public MessagePayload fromWebJson(String webJson);

    public String payload();

    public String getId();

}
