/*
 * Shortens tag text to the limit in the APP_MAX_TEG integer resource. If the limit were 10, a
 * 12-character string would become its first 9 characters plus "...".
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;

public class ToolStringTag {

    Context context;

    ToolStringTag(Context context){
        this.context=context;
    }

    //---------сокращаем текст-------------------
    public String codeString(String str){
        if(str.length()>context.getResources().getInteger(R.integer.APP_MAX_TEG)){
            str=str.substring(0,context.getResources().getInteger(R.integer.APP_MAX_TEG)-1)+"...";
        }
        return str;
    }
    //---------сокращаем текст-------------------
}
