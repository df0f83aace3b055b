/*
 * Shows a list of attendance records in a RecyclerView, one text summary per row.
 * onCreateViewHolder inflates the row layout and caches its text view in a ViewHolder.
 * onBindViewHolder formats the record at that position into a three-line string, translating
 * English weekday names to Spanish. The constructor stores the caller's list without copying it,
 * so changes to that list appear only after the caller notifies the adapter.
 */
package com.syneza;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.ViewHolder> {

    private List<AttendanceItem> items;

    public AttendanceAdapter(List<AttendanceItem> items) {
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textResumen;

        public ViewHolder(View itemView) {
            super(itemView);
            textResumen = itemView.findViewById(R.id.textResumen);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attendance_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AttendanceItem item = items.get(position);
        // Null times show as "-" and a null bonus as "0". For example, day "Friday" with entrada
        // "08:00", salida null and bono null gives "Viernes <date>\n⏰ Entrada: 08:00 ⏳ Salida:
        // -\n💰 Bono: $0". A null date_in is printed as "null".
        String text = String.format("%s %s\n⏰ Entrada: %s ⏳ Salida: %s\n💰 Bono: $%s",
                traducirDia(item.day_name), item.date_in, item.entrada != null ? item.entrada : "-",
                item.salida != null ? item.salida : "-",
                item.bono != null ? item.bono : "0");
        holder.textResumen.setText(text);
    }

    /**
     * Matching is case-insensitive because of the lowercasing, so "MONDAY" and "Monday" both give
     * "Lunes". Any other name comes back unchanged, and null gives an empty string.
     */
    private String traducirDia(String dayName) {
        if (dayName == null) return "";
        switch (dayName.toLowerCase()) {
            case "monday": return "Lunes";
            case "tuesday": return "Martes";
            case "wednesday": return "Miércoles";
            case "thursday": return "Jueves";
            case "friday": return "Viernes";
            case "saturday": return "Sábado";
            case "sunday": return "Domingo";
            default: return dayName;
        }
    }

    private String capitalize(String text) {
        if (text == null || text.length() == 0) return "";
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
