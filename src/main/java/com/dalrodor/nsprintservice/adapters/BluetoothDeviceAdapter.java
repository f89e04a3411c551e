/*
 * Shows Bluetooth devices as cards with one selection mark. addDevices appends devices, each row
 * is bound from its BluetoothModel, and a tap on a card passes that model to the callback given at
 * construction. The selection lives in each model's selected flag. selectDevice keeps at most one
 * flag set and refreshes only the rows it changes, and getSelected reads the flag back.
 */
package com.dalrodor.nsprintservice.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.FluentIterable;
import com.dalrodor.nsprintservice.R;
import com.dalrodor.nsprintservice.interfaces.IAdapterClickListener;
import com.dalrodor.nsprintservice.models.BluetoothModel;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.BluetoothDeviceViewHolder>{


    /**
     * Receives the tapped model; a tap alone does not change the selection in the adapter.
     */
    private final IAdapterClickListener<BluetoothModel> callback;

    public BluetoothDeviceAdapter(IAdapterClickListener<BluetoothModel> callback) {
        this.callback = callback;
    }

    /**
     * Backing list for all rows; it keeps insertion order, and a model's index here is its row
     * position.
     */
    private final List<BluetoothModel> deviceList = new ArrayList<>();

    @Override
    public BluetoothDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View cv = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_bluetooth_printer,parent,false);

        return new BluetoothDeviceViewHolder(cv);
    }

    @Override
    public void onBindViewHolder(BluetoothDeviceViewHolder holder, int position) {

        final BluetoothModel item = deviceList.get(position);
        holder.getTextName().setText(item.bluetoothDevice.getName());
        holder.getTextAddress().setText(item.bluetoothDevice.getAddress());

        // INVISIBLE rather than GONE keeps the mark's space in the layout, so a row's size does
        // not change with selection.
        if(item.selected){
            holder.getImageSelected().setVisibility(View.VISIBLE);
        }else {
            holder.getImageSelected().setVisibility(View.INVISIBLE);
        }

        holder.getMainCard().setOnClickListener(view -> callback.OnItemClickListener(item));

    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }


    /**
     * Get List Bluetooth Devices in current Adapter
     * @return List<BluetoothModel>
     */
    public List<BluetoothModel> getDeviceList() {
        // Returns the backing list itself, so changes made through it are not followed by any
        // notify call.
        return deviceList;
    }

    /**
     * Add Device in Adapter
     * @param devices
     */
    public void addDevices(List<BluetoothModel> devices){

        // Appends without clearing the list or checking for duplicates, then redraws every row.
        deviceList.addAll(devices);
        notifyDataSetChanged();
    }

    public BluetoothModel getSelected(){

        // Returns the first model whose flag is set, or null when nothing is selected or the list
        // is empty.
        return FluentIterable.from(deviceList).firstMatch(c -> c!=null && c.selected).orNull();

    }

    public void selectDevice(BluetoothModel item){

        // Matches by reference, so only an instance already in the list is found; a new model for
        // the same device yields null.
        final BluetoothModel deviceSelected =FluentIterable
                .from(deviceList)
                .firstMatch(p -> p!=null && p == item).orNull();


        // Clears every other selected row first. Example: with [A selected, B], selectDevice(B)
        // clears A and refreshes row 0, then B flips to true and row 1 refreshes.
        for(BluetoothModel bl: deviceList){
            if(bl!= deviceSelected && bl.selected){
                bl.selected = false;
                notifyItemChanged(deviceList.indexOf(bl));
            }
        }

        //select item
        if(deviceSelected!=null) {
            // Toggles rather than sets, so selecting the device that is already selected leaves
            // nothing selected; an item not in the list leaves every row cleared.
            deviceSelected.selected = !deviceSelected.selected;
            notifyItemChanged(deviceList.indexOf(deviceSelected));
        }
    }


    /**
     * ViewHolder of Adapter
     */
    static class BluetoothDeviceViewHolder extends RecyclerView.ViewHolder{

        private final TextView textName;
        private final TextView textAddress;
        private final AppCompatImageView imageSelected;
        private final CardView mainCard;
        public BluetoothDeviceViewHolder(View itemView) {
            super(itemView);

            textName = itemView.findViewById(R.id.text_name);
            textAddress = itemView.findViewById(R.id.text_mac);
            imageSelected = itemView.findViewById(R.id.image_select);
            mainCard = itemView.findViewById(R.id.card_device);
        }

        public TextView getTextName() {
            return textName;
        }

        public TextView getTextAddress() {
            return textAddress;
        }

        public AppCompatImageView getImageSelected() {
            return imageSelected;
        }

        public CardView getMainCard() {
            return mainCard;
        }
    }

}
