/*
 * Shows a list of PDFSize labels and highlights the row whose index is stored under "position" in
 * the "MyPREFERENCES" preferences. That index defaults to 0, so the first row is highlighted when
 * nothing has been saved. Tapping a row saves its index, rebinds all rows so that only that row is
 * highlighted, and then passes the index to the optional callback.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.model.PDFSize;

import java.util.ArrayList;

public class PDFSizeAdapter extends RecyclerView.Adapter<PDFSizeAdapter.sizeHolder> {

    Context context;
    ArrayList<PDFSize> arrayList;
    positionClick positionClick;
    SharedPreferences sharedPreferences;

    public PDFSizeAdapter(Context context, ArrayList<PDFSize> arrayList, PDFSizeAdapter.positionClick positionClick) {
        this.context = context;
        this.arrayList = arrayList;
        this.positionClick = positionClick;
    }

    @NonNull
    @Override
    public sizeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_pdf_size, parent, false);
        // The preferences are loaded when a holder is created, and onBindViewHolder relies on this
        // having happened before any bind.
        sharedPreferences = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        return new sizeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull sizeHolder holder, int position) {
        holder.txtSize.setText(arrayList.get(position).getSize());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Position", "onClick: position ==> " + position);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit writes synchronously, before the full rebind that recolours both the
                // previously and the newly selected row.
                editor.putInt("position", position);
                editor.commit();
                notifyDataSetChanged();


                if (positionClick != null) {
                    positionClick.sizeClick(position);
                }
            }
        });
        // Compares the saved index with this row's position, so after a rebind exactly one row
        // uses the highlight colour.
        if (sharedPreferences.getInt("position", 0) == position) {
            holder.txtSize.setTextColor(context.getColor(R.color.colorPrimaryDark));
        } else {
            holder.txtSize.setTextColor(Color.parseColor("#000000"));
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class sizeHolder extends RecyclerView.ViewHolder {

        TextView txtSize;

        public sizeHolder(@NonNull View itemView) {
            super(itemView);
            txtSize = itemView.findViewById(R.id.txtSize);
        }
    }

    /**
     * Receives the index of the tapped row after it has been saved; the adapter accepts a null
     * callback.
     */
    public interface positionClick {
        void sizeClick(int position);
    }
}
