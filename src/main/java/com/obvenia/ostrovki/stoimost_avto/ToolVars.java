package com.obvenia.ostrovki.stoimost_avto;

/**
 * Has no fields or methods; it only declares the type.
 */
public class ToolVars {
}
