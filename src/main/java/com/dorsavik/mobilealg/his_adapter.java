package com.dorsavik.mobilealg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class his_adapter extends ArrayAdapter {

    Context hisContext;
    int hisResource;
    ArrayList<select> hisel;

    //pass the data to the adapter constructor
    public his_adapter(Context context, int resource, ArrayList<select> item) {
        super(context, resource, item);

        hisContext = context;
        hisResource = resource;
        hisel = item;
    }

    @Override
    public Object getItem(int position) {

        //not actually required just added override annotation
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {

        //inflate the layout of items in list
        View layout = LayoutInflater.from(hisContext).inflate(hisResource,parent,false);

        //get the element holding the data of each select
        select el = hisel.get(position);

        //extract the type, code and image
        //from each element of the array list and set the views
        TextView hisel_type = layout.findViewById(R.id.txt_item_typ);
        TextView hisel_code = layout.findViewById(R.id.txt_item_bon);
        ImageView hisel_img = layout.findViewById(R.id.item_img);

        hisel_type.setText(el.seltyp);
        hisel_code.setText(el.selcob);
        hisel_img.setImageResource(hisContext.getResources().getIdentifier(el.selph,"drawable",hisContext.getPackageName()));


        return layout;
    }
}
