package com.beldavel.LLActivity.util;

/**
 * Listener type of the second LLActivity.AddHandler overload. It goes into the same list as every
 * other LLInterfaces.ILLActivityListener.
 */
public interface ActivityListener extends LLInterfaces.ILLActivityListener
{
}
