package com.welvadex.messagescratch;

import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Binds each entry of MainActivity.mScratchList to a row. MainActivity owns the list, and every
 * change here is saved through its saveConf.
 */
class ScratchListAdapter extends RecyclerView.Adapter {
    MainActivity mContext;

    private class ScratchHolder extends RecyclerView.ViewHolder {

        ScratchHolder(View itemView) {
            super(itemView);
        }

        void bind() {
            String scratchConf = "";
            try {
                // Fields are read in order. If a key is missing or a color does not parse, the
                // fields after it keep whatever the view held before.
                JSONObject jsonObject = mContext.mScratchList.getJSONObject(getAdapterPosition());
                scratchConf = jsonObject.toString();
                MessageScratchView messageScratchView = itemView.findViewById(R.id.scratch_img);
                messageScratchView.mText = jsonObject.getString("t");
                messageScratchView.mTextSize = jsonObject.getInt("ts");
                messageScratchView.mTextX = jsonObject.getInt("tx");
                messageScratchView.mTextY = jsonObject.getInt("ty");
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and some color names, and throws
                // on anything else.
                messageScratchView.mBgColor = Color.parseColor(jsonObject.getString("bg"));
                messageScratchView.mFgColor = Color.parseColor(jsonObject.getString("fg"));
                messageScratchView.mTextColor = Color.parseColor(jsonObject.getString("tc"));
            } catch (Exception e) {
            }
            // Handlers are bound even when reading failed. In that case scratchConf stays "" if
            // the entry itself could not be read.
            setOnClickHandler(scratchConf, itemView);
            // The position is captured at bind time. notifyDataSetChanged after every change
            // rebinds all rows, so captured positions stay current.
            setToolbarHandler(itemView, getAdapterPosition());
        }
    }

    public ScratchListAdapter(MainActivity context) {
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mContext.mScratchList.length();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ScratchHolder(inflater.inflate(R.layout.item_scratch, parent, false));
    }

    /**
     * A failing bind is swallowed so one bad entry does not stop the list from showing.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ScratchHolder scratchHolder = (ScratchHolder) holder;
            scratchHolder.bind();
        }
        catch (Exception e) {
        }
    }

    void deleteScratch(int pos) {
        // remove shifts later entries down by one. The full rebind below refreshes the positions
        // held by the row buttons.
        mContext.mScratchList.remove(pos);
        notifyDataSetChanged();
        mContext.saveConf();
    }

    void editScratch(int pos) {
        try {
            Intent intent = new Intent(mContext, EditScratchActivity.class);
            intent.putExtra("index", pos);
            JSONObject scratchConf = mContext.mScratchList.getJSONObject(pos);
            intent.putExtra("conf", scratchConf.toString());
            mContext.startActivityForResult(intent, MyUtil.REQ_CODE_EDIT_SCRATCH_RESULT);
        }
        catch (Exception e) {
        }
    }

    /**
     * Encodes the entry as "k=v&..." the same way loadScratch does, then as one URL-safe Base64
     * token. For example, "t=Hi" becomes "dD1IaQ==".
     */
    String getShareLinkData(JSONObject scratch) throws Exception {
        Iterator<String> keys = scratch.keys();
        String query = "";
        String delimiter = "";
        while(keys.hasNext() ) {
            String key = keys.next();
            String value = scratch.getString(key);
            if (!value.isEmpty()) {
                String escaped = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                query += delimiter + key + "=" + escaped;
                delimiter = "&";
            }
        }
        // URL_SAFE uses "-" and "_" in place of "+" and "/" and keeps "=" padding. NO_WRAP keeps
        // it on one line.
        String b64data = Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP|Base64.URL_SAFE);
        return b64data;
    }

    void setBtnDeleteHandler(View itemView, int position) {
        ImageView btnDelete = itemView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteScratch(position);
            }
        });
    }

    void setBtnEditHandler(View itemView, int position) {
        ImageView btnEdit = itemView.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editScratch(position);
            }
        });
    }

    void setBtnQrcodeHandler(View itemView, int position) {
        ImageView btnQrcode = itemView.findViewById(R.id.btn_qrcode);
        btnQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScratchQrCode(position);
            }
        });
    }

    void setBtnShareHandler(View itemView, int position) {
        ImageView btnShare = itemView.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareScratch(position);
            }
        });
    }

    /**
     * A row click plays the scratch from the JSON captured at bind time.
     */
    void setOnClickHandler(String scratchConf, View view) {
        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(mContext, ScratchActivity.class);
                    intent.putExtra("conf", scratchConf);
                    mContext.startActivity(intent);
                }
                catch (Exception e) {
                }
            }
        });
    }

    void setToolbarHandler(View itemView, int position) {
        setBtnEditHandler(itemView, position);
        setBtnShareHandler(itemView, position);
        setBtnQrcodeHandler(itemView, position);
        setBtnDeleteHandler(itemView, position);
    }

    /**
     * The shared link is SHARE_URL + "?a=" + the encoded data, the form
     * ScratchActivity.showScratch expects.
     */
    void shareScratch(int pos) {
        try {
            JSONObject scratchConf = mContext.mScratchList.getJSONObject(pos);
            String b64data = getShareLinkData(scratchConf);
            String query = "a=" + b64data;
            MyUtil.shareScratch(mContext, query);
        } catch (Exception e) {
        }
    }

    void showScratchQrCode(int pos) {
        try {
            JSONObject scratchConf = mContext.mScratchList.getJSONObject(pos);
            String b64data = getShareLinkData(scratchConf);
            String query = "a=" + b64data;
            MyUtil.showScratchQrCode(mContext, query);
        } catch (Exception e) {
        }
    }
}
