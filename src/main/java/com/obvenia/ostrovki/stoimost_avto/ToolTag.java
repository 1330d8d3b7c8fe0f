/*
 * Builds a tag view from the tag_text layout and fills its text view with the tag string,
 * shortened by ToolStringTag.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ToolTag {

    //Контекст
    Context context=null;

    //Пересчет размеров
    float scale = 0;

    ToolTag(Context context){
        this.context=context;

        //Масштаб экрана
        scale = context.getResources().getDisplayMetrics().density;
    }

    //--------Создаем тег с сокращенным текстом-----------------
    public View setMyTag(String tegText,ViewGroup ll_main){
        // Inflating with the parent but attachToRoot false gives the view the parent's layout
        // params without adding it, so the caller must add the returned view.
        View view=LayoutInflater.from(context).inflate(R.layout.tag_text,ll_main,false);

        TextView textView=view.findViewById(R.id.tv_tag_text);
        tegText = new ToolStringTag(context).codeString(tegText);
        textView.setText(tegText);

        return view;
    }
    //--------Создаем тег с сокращенным текстом-----------------
}
