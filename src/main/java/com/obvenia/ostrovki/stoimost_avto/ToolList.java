/*
 * Joins a list of integers into one space-separated string.
 */
package com.obvenia.ostrovki.stoimost_avto;

import java.util.List;

public class ToolList {
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    ToolList()
    {
        return;
    }
    String setObjects(List<Integer> objectsArray)
    {
        String objects = "";
        for (int i = 0; i<objectsArray.size(); i++) objects=objects+String.valueOf(objectsArray.get(i))+" ";
        // Drops the trailing space only when something was appended: [3, 15, 7] gives "3 15 7",
        // and an empty list gives an empty string.
        if (objectsArray.size()>0) objects=objects.substring(0,objects.length()-1);
        return objects;
    }
}
