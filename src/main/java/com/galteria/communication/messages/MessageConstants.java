package com.galteria.communication.messages;

public class MessageConstants
{
   // Messages are built from a standard prequel.
   public final static Integer MESSAGE_VERSION_SIZE = 1; // Byte
   public final static Integer MESSAGE_LENGTH_INFO_SIZE = 4; // 32 bits
   /**
    * 1-byte version + 4-byte length = 5-byte prequel.
    */
   public final static Integer MESSAGE_PREQUEL_SIZE = MESSAGE_VERSION_SIZE + MESSAGE_LENGTH_INFO_SIZE;

}
