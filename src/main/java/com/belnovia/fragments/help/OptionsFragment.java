package com.belnovia.fragments.help;

import java.util.Map;

/**
 * Options help list; items come from OptionsData and clicks are forwarded to the host listener.
 */
public class OptionsFragment extends HelpListFragment
{
    // Tag for this fragment.
    public static final String TAG = "options";

    // Local log cat tag.
    public static final String LOG_TAG = OptionsFragment.class.getSimpleName();

    @Override
    protected OptionsData getData()
    {
        return OptionsData.getOptionsData(getSherlockActivity());
    }

    /**
     * Override this method to return a page id for a fragment.
     * 
     * @return the page id.
     */
    @Override
    protected int getPageId()
    {
        // Returns -1 instead of a page id.
        return -1;
    }

    /**
     * Handle the selection of an item in the list. This method can use the itemData Map associated with the selected item to determine specific handling
     * and/or add more information to the itemData.
     * 
     * @param itemData the Map associated with the selected item.
     * @param position the position of the selected item in the list.
     */
    @Override
    protected void handleItemClick(Map<String, String> itemData, int position)
    {
        // Every item's map must carry an "id" entry. Each listed id maps to a fixed number for the
        // host. Ids not listed produce no callback.
        String id = itemData.get("id");
        if (id.equals("6"))
            mListener.onHelpItemSelected(41, null, position);
        else if (id.equals("7"))
            mListener.onHelpItemSelected(25, null, position);
        else if (id.equals("8"))
            mListener.onHelpItemSelected(26, null, position);
        else if (id.equals("9"))
            mListener.onHelpItemSelected(36, null, position);
        else if (id.equals("10"))
            mListener.onHelpItemSelected(37, null, position);
        else if (id.equals("13"))
            mListener.onHelpItemSelected(39, null, position);
        else if (id.equals("11"))
            mListener.onHelpItemSelected(38, null, position);
        else if (id.equals("12"))
            mListener.onHelpItemSelected(40, null, position);
    }
}
