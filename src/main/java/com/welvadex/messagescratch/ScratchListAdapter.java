/*
 * Backs the main list, rendering each entry of MainActivity.mScratchList as a MessageScratchView
 * preview with edit, share, QR-code and delete buttons. It keeps no copy of the data: the item
 * count and each bind read the activity's array directly. deleteScratch changes that array,
 * refreshes the list and saves through the activity. Tapping a row opens ScratchActivity with that
 * entry's JSON. Share and QR build a Base64 link parameter with getShareLinkData. Edit starts
 * EditScratchActivity for a result that MainActivity merges back.
 */
package com.welvadex.messagescratch;

import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

class ScratchListAdapter extends RecyclerView.Adapter {
    /**
     * The owning activity, used as the data source, as the Context for intents, and as the
     * launcher for results.
     */
    MainActivity mContext;

    private class ScratchHolder extends RecyclerView.ViewHolder {

        ScratchHolder(View itemView) {
            super(itemView);
        }

        /**
         * Reads its entry at getAdapterPosition. The fields are set in order, so a missing or
         * unparsable key stops the rest. The preview then keeps values set earlier, or values left
         * from a recycled row. Click handlers are still attached afterwards, and scratchConf stays
         * "" if the entry itself cannot be read.
         */
        void bind() {
            String scratchConf = "";
            try {
                JSONObject jsonObject = mContext.mScratchList.getJSONObject(getAdapterPosition());
                scratchConf = jsonObject.toString();
                MessageScratchView messageScratchView = itemView.findViewById(R.id.scratch_img);
                messageScratchView.mText = jsonObject.getString("t");
                // getInt also accepts numeric strings, which matters because updateScratch stores
                // merged values as strings.
                messageScratchView.mTextSize = jsonObject.getInt("ts");
                messageScratchView.mTextX = jsonObject.getInt("tx");
                messageScratchView.mTextY = jsonObject.getInt("ty");
                // Color.parseColor takes forms such as "#RRGGBB" and throws
                // IllegalArgumentException on anything it rejects, which the catch below absorbs.
                messageScratchView.mBgColor = Color.parseColor(jsonObject.getString("bg"));
                messageScratchView.mFgColor = Color.parseColor(jsonObject.getString("fg"));
                messageScratchView.mTextColor = Color.parseColor(jsonObject.getString("tc"));
            } catch (Exception e) {
            }
            setOnClickHandler(scratchConf, itemView);
            // Handlers capture the position at bind time; after a delete, notifyDataSetChanged
            // rebinds every row, so the captured positions line up again.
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

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any bind failure is swallowed so one bad entry does not stop the list from drawing.
        try {
            ((ScratchHolder) holder).bind();
        }
        catch (Exception e) {
        }
    }

    /**
     * Later entries shift down one place. The full refresh then rebinds every row with its new
     * position, and the whole array is saved.
     */
    void deleteScratch(int pos) {
        mContext.mScratchList.remove(pos);
        notifyDataSetChanged();
        mContext.saveConf();
    }

    void editScratch(int pos) {
        try {
            Intent intent = new Intent(mContext, EditScratchActivity.class);
            intent.putExtra("index", pos);
            intent.putExtra("conf", mContext.mScratchList.getJSONObject(pos).toString());
            // Started from the activity so the result reaches MainActivity.onActivityResult with
            // the edit request code.
            mContext.startActivityForResult(intent, MyUtil.REQ_CODE_EDIT_SCRATCH_RESULT);
        }
        catch (Exception e) {
        }
    }

    /**
     * Builds the same key=value query as MyUtil.loadScratch, then Base64-encodes its UTF-8 bytes
     * in URL-safe form with no line breaks so it fits one a= parameter. For example,
     * {"t":"Hi","ts":"36"} yields t=Hi&ts=36 before encoding. Empty values are dropped, and unlike
     * loadScratch, a value that cannot be read throws out of the method.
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
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP|Base64.URL_SAFE);
    }

    void setBtnDeleteHandler(View itemView, int position) {
        itemView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteScratch(position);
            }
        });
    }

    void setBtnEditHandler(View itemView, int position) {
        itemView.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editScratch(position);
            }
        });
    }

    void setBtnQrcodeHandler(View itemView, int position) {
        itemView.findViewById(R.id.btn_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScratchQrCode(position);
            }
        });
    }

    void setBtnShareHandler(View itemView, int position) {
        itemView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareScratch(position);
            }
        });
    }

    /**
     * Captures the JSON text from bind time, so a tap opens the values as they were when the row
     * was last bound.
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

    void shareScratch(int pos) {
        try {
            JSONObject scratchConf = mContext.mScratchList.getJSONObject(pos);
            // Any failure, such as a stale position or an unreadable value, is swallowed and
            // nothing is shared.
            MyUtil.shareScratch(mContext, "a=" + getShareLinkData(scratchConf));
        } catch (Exception e) {
        }
    }

    void showScratchQrCode(int pos) {
        try {
            JSONObject scratchConf = mContext.mScratchList.getJSONObject(pos);
            // Uses the same a= payload as sharing, so the QR code and the shared link carry
            // identical data.
            MyUtil.showScratchQrCode(mContext, "a=" + getShareLinkData(scratchConf));
        } catch (Exception e) {
        }
    }
}
