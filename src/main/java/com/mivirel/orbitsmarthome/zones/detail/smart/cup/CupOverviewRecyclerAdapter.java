package com.mivirel.orbitsmarthome.zones.detail.smart.cup;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Zone;

import java.util.Arrays;

/**
 * Adapter class that provides the logic to show / edit the various catch cups for the zone
 */
class CupOverviewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements CupViewHolder.OnItemClickListener{
    private boolean mIsEditing;
    private Zone mZone;
    private OnCupEditClickedListener mCupClickListener;
    private String mVolumeString;
    private String mCupTransformString;


    //item types used to decide how each cup cell is bound
    static final int NEW_CUP_TYPE = 0;
    static final int CUP_TYPE = 1;
    static final int DELETE_CUP_TYPE = 2;

    interface OnCupEditClickedListener {
        void onCupClicked(int position, View v);
    }

    /**
     * The transformation name is used as a format string with the row position as its only
     * argument.
     */
    CupOverviewRecyclerAdapter(Zone zone, OnCupEditClickedListener cupListener, String volumeString, String CupTransformationName) {
        mZone = zone;
        mCupClickListener = cupListener;
        mVolumeString = volumeString;
        mCupTransformString = CupTransformationName;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            // The "new cup" row has no volume entry, since its position equals the array length,
            // so it binds 0 instead of indexing the array.
            case NEW_CUP_TYPE:
                ((CupViewHolder) holder)
                        .onBindViewHolder(0, mVolumeString,  String.format(mCupTransformString, position), NEW_CUP_TYPE);
                break;
            case CUP_TYPE:
                ((CupViewHolder) holder)
                        .onBindViewHolder(mZone.getCatchCupVolumes()[position], mVolumeString, String.format(mCupTransformString, position),CUP_TYPE);
                break;
            case DELETE_CUP_TYPE:
                ((CupViewHolder) holder)
                        .onBindViewHolder(mZone.getCatchCupVolumes()[position], mVolumeString, String.format(mCupTransformString, position), DELETE_CUP_TYPE);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        //determine which viewholder to use based on whether or not we are editing and whether
        //we are at the last "new cup" ie: """"new add button""" cell position
        return mIsEditing ? DELETE_CUP_TYPE : (position < getItemCount() - 1) ? CUP_TYPE : NEW_CUP_TYPE;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = new CupViewHolder(
                inflater.inflate(R.layout.view_holder_cup, parent, false),this);
        return holder;
    }

    @Override
    public int getItemCount() {
        int ret = 0;

        if(mZone != null) {
            if(mIsEditing) {
                // A null volume array counts as zero cups. While editing there is no add row, so
                // the count is just the array length.
                int ArrayLength = (mZone.getCatchCupVolumes() == null) ? 0 : mZone.getCatchCupVolumes().length;
                ret = ArrayLength;
            }
            else {
                int ArrayLength = (mZone.getCatchCupVolumes() == null) ? 0 : mZone.getCatchCupVolumes().length;
                // The extra row is the "new cup" add button, so this count is never 0 while a zone
                // is set.
                ret = ArrayLength + 1;
            }
        }
        return ret;
    }

    @Override
    public void onItemClick(int position, View v) {
        //an existing cup cell was clicked, so let the listener handle it
        if( !mIsEditing && (position < getItemCount() - 1) ) {
            if(mCupClickListener != null) {
                mCupClickListener.onCupClicked(position, v);
            }
            return;
        } else if( !mIsEditing && (position == getItemCount() - 1) ){
            //we are on the last cell aka the "new cup" cell so add a new generic cup
            int[] oldCupVolumes = mZone.getCatchCupVolumes();
            // A null array is treated as empty, so the first added cup yields {0}.
            oldCupVolumes = (oldCupVolumes == null) ? new int[0] : oldCupVolumes;
            // A new cup starts with volume 0 and is appended at the end. Its index equals the old
            // add-row position, so that position is reported as inserted and the add row moves
            // down one.
            int[] newCup = {0};
            //create temp array to contain both
            int[] newCupVolumes = new int[oldCupVolumes.length + newCup.length];
            //copy old cups to new cups array then new cup data
            System.arraycopy(oldCupVolumes, 0, newCupVolumes, 0, oldCupVolumes.length);
            System.arraycopy(newCup, 0, newCupVolumes, oldCupVolumes.length, newCup.length);
            //replace old catch cup array with newCupVolumes array
            mZone.setCatchCupVolumes(newCupVolumes);
            notifyItemInserted(position);
        }
        else if(mIsEditing && position < getItemCount()) {
            //if we are on the delete cell view, delete the cup
            if(v.getId() == R.id.cup_overview_holder_delete_cell_view ) {
                //build a new array without the cup at this position
                int[] oldCupVolumes  = mZone.getCatchCupVolumes();
                int[] newCupVolumes;

                // With one cup, the result is an empty array. The edit-mode row count then becomes
                // 0.
                if(oldCupVolumes.length == 1) {
                    //if it is only one cup just create an empty array
                    newCupVolumes = new int[0];
                } else if(position == 0) {
                    //we are 0 so copy starting from index 1 rest of array
                    newCupVolumes = Arrays.copyOfRange(oldCupVolumes, 1, oldCupVolumes.length);
                } else if(position == oldCupVolumes.length - 1 ){
                    //if we are at end of array length then copy from start to n-1 length
                    newCupVolumes = Arrays.copyOfRange(oldCupVolumes, 0, oldCupVolumes.length - 1 );
                } else {
                    //we are not at start or end of array so copy start to pos then pos + 1 to end
                    newCupVolumes = new int[oldCupVolumes.length - 1];
                    // Removing the middle index 2 from {a,b,c,d,e} gives firsthalf {a,b} and
                    // secondhalf {d,e}, which join into {a,b,d,e}.
                    int[] firsthalf = Arrays.copyOfRange(oldCupVolumes, 0, position);
                    int[] secondhalf = Arrays.copyOfRange(oldCupVolumes, position + 1, oldCupVolumes.length);

                    System.arraycopy(firsthalf, 0, newCupVolumes, 0, firsthalf.length);
                    System.arraycopy(secondhalf, 0, newCupVolumes, firsthalf.length, secondhalf.length);
                }

                // The zone must hold the shorter array before notifyItemRemoved, because the
                // adapter re-reads getItemCount from the zone. The rows below move up one, so
                // they are rebound with their new positions.
                mZone.setCatchCupVolumes(newCupVolumes);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, newCupVolumes.length - position);
            } else if(mCupClickListener != null){
                //pick new cup and update info
                mCupClickListener.onCupClicked(position, v);
            }
        }
    }

    void setIsEditing(boolean isEditing) {
        mIsEditing = isEditing;
        // Changing mode changes both the row count (n versus n + 1) and every row's view type, so
        // the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Rebinds only the given row so it shows the volume now stored in the zone.
     */
    void onPicked(int position) {
        notifyItemChanged(position);
    }
}
