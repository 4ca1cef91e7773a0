/*
 * Binds each ResolutionModel's getResolution text into an item_resolution row and forwards taps to
 * the positionClick callback given to the constructor. The adapter keeps a reference to the
 * caller's list, so any later change to that list needs a matching notify call before the
 * RecyclerView lays out again.
 */
package com.elvotia.app.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.model.ResolutionModel;

import java.util.ArrayList;

/**
 * Lists the resolution labels. A tap reports the row's adapter position to positionClick.
 */
public class ResolutionAdapter extends RecyclerView.Adapter<ResolutionAdapter.resolutionHolder> {

    Context context;
    ArrayList<ResolutionModel> arrayList;
    /**
     * May be null, in which case taps are ignored.
     */
    positionClick positionClick;

    public ResolutionAdapter(Context context, ArrayList<ResolutionModel> arrayList, ResolutionAdapter.positionClick positionClick) {
        this.context = context;
        this.arrayList = arrayList;
        this.positionClick = positionClick;
    }

    @NonNull
    @Override
    public resolutionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_resolution, parent, false);
        final resolutionHolder holder = new resolutionHolder(view);
        // The listener is set once per view holder, not on each bind, so a recycled row never
        // collects extra listeners.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time because the holder moves between items as it is recycled.
                // NO_POSITION means the row has no current item, and the tap is then dropped.
                int position = holder.getBindingAdapterPosition();
                if (positionClick != null && position != RecyclerView.NO_POSITION) {
                    positionClick.resolutionClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull resolutionHolder holder, int position) {
        // position is always below getItemCount, so this get stays in range while the list matches
        // what was last notified.
        holder.txtResolution.setText(arrayList.get(position).getResolution());
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class resolutionHolder extends RecyclerView.ViewHolder {

        TextView txtResolution;

        public resolutionHolder(@NonNull View itemView) {
            super(itemView);
            txtResolution = itemView.findViewById(R.id.txtResolution);
        }
    }

    /**
     * Receives the tapped row's adapter position, which is an index into the constructor's list.
     */
    public interface positionClick {
        void resolutionClick(int position);
    }
}
