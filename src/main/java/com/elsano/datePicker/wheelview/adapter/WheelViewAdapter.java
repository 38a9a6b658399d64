package com.elsano.datePicker.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface.
 * <p>Contains methods to provide data, create items, UI and get a count of items</p>
 */
public interface WheelViewAdapter {

    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();
    

    /**
     * Get a View that provides default wheel item.
     * @param convertView the old view to reuse if possible. Note: You should check that this view is non-null and of an appropriate type before using.
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item View
     */
    View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * Get a View that displays the data at the specified position in the data set. You can either create a View manually or inflate it from an XML layout file.
     * @param index the position index of the item within the adapter's data set
     * @param convertView the old view to reuse if possible. Note: You should check that this view is non-null and of an appropriate type before using.
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item View
     */
    View getItem(int index, View convertView, ViewGroup parent);
    
    
    /**
     * Register an observer that is called when changes happen to the data used by this adapter. 
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    
    /**
     * Unregister an observer that has previously been registered with this adapter via registerDataSetObserver(DataSetObserver). 
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
