package com.belnovia.fragments.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.flightview.R;

/**
 * Lists the help topics. A tapped topic opens HelpDataFragment for it in this fragment's
 * container, on the back stack, so Back returns to the list. The titles in
 * R.array.help_topics_titles follow the HelpDataFragment TYPE_ constants: the list position is
 * the topic type.
 */
public class HelpTopicsFragment extends BaseAppCompatFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "help_topics";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_topics_list, container, false);

        ListView list = (ListView) view.findViewById(R.id.help_topics_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.help_topics_titles, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HelpDataFragment data = new HelpDataFragment();
        Bundle args = new Bundle();
        args.putInt("type", position);
        data.setArguments(args);

        getParentFragmentManager().beginTransaction()
                .replace(getId(), data, HelpDataFragment.TAG)
                .addToBackStack(null)
                .commit();
    }
}
