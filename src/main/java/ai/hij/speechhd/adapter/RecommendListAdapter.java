/*
 * Backs a list view with a list of RecommendModel, one row per entry in list order; getView fills
 * a row from its model and sets the row's tap. A tap writes the model's url to Utils.mKey before
 * it starts WebViewActivity, which reads that static field when it loads, so the write has to come
 * first. The adapter keeps the caller's list itself rather than a copy, so changes to it reach the
 * rows the next time the list view asks for them.
 */
package ai.hij.speechhd.adapter;

import ai.hij.speechhd.R;
import ai.hij.speechhd.activity.WebViewActivity;
import ai.hij.speechhd.model.RecommendModel;
import ai.hij.speechhd.utils.Utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The main screen's recommendations: a row per model, with its cover and its three texts; a tap
 * opens the model's address in WebViewActivity.
 */
public class RecommendListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<RecommendModel> mList;

    public RecommendListAdapter(Context context, List<RecommendModel> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public RecommendModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // model.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old views and its old listener; every field and the listener
        // are set again below, so nothing of the previous model stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recommend, parent, false);
        }
        final RecommendModel model = getItem(position);
        ((ImageView) convertView.findViewById(R.id.cover_iv)).setImageResource(model.getResId());
        ((TextView) convertView.findViewById(R.id.action_text1)).setText(model.getActionText1());
        ((TextView) convertView.findViewById(R.id.action_text2)).setText(model.getActionText2());
        ((TextView) convertView.findViewById(R.id.action_text3)).setText(model.getActionText3());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.mKey = model.getUrl();
                Intent intent = new Intent(mContext, WebViewActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a WebViewActivity already on top: its
                // onNewIntent calls load() again with the new key instead of creating a second
                // page.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }
}
