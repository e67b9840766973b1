/*
 * Shows one row per PermissionItem in a RecyclerView. setItems swaps in a new list and calls
 * notifyDataSetChanged, so every visible row is rebound. onCreateViewHolder inflates
 * item_permission into a Holder, which looks up its two TextViews once. onBindViewHolder then
 * fills them with the item's name and a granted or missing string.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornevan.androidclockwidgets.R;
import com.nornevan.androidclockwidgets.permissions.PermissionItem;

import java.util.Collections;
import java.util.List;

/** The permissions screen's list: each item's name and state. */
public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.Holder> {

    /**
     * Starts empty, so getItemCount is 0 until setItems runs. setItems keeps the caller's list
     * reference without copying it, so later edits to that list appear only after another notify.
     */
    private List<PermissionItem> items = Collections.emptyList();

    public void setItems(List<PermissionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PermissionItem item = items.get(position);
        holder.name.setText(item.getName());
        holder.state.setText(item.isGranted() ? R.string.permission_state_granted : R.string.permission_state_missing);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the name and state views found at creation, so binding a row needs no findViewById
     * calls.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.permissionName);
            state = view.findViewById(R.id.permissionState);
        }
    }
}
