/*
 * Binds Product entries to item_product rows that show an image, the name with its packaging, and
 * the price, loading images with Glide. A tap anywhere on the row is reported through
 * SimpleInterface.didTapAdd with the row's adapter position.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.AiOneApplication;
import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.Product;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    private final String TAG = getClass().getSimpleName();

    /**
     * final only fixes the reference; the list contents can still change from outside.
     */
    private final ArrayList<Product> items;
    private LayoutInflater layoutInflater;
    private SimpleInterface anInterface;

    public ProductAdapter(Context context, ArrayList<Product> items, SimpleInterface anInterface) {
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_product, parent, false);
        ProductViewHolder viewHolder = new ProductViewHolder(view, viewType, anInterface);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        Product product = items.get(position);

        // An empty image string selects the bundled placeholder; getImage() must not return null.
        if (product.getImage().isEmpty()) {
            holder.imageStore.setImageResource(R.drawable.unnamed);
        }
        else {
            // Glide is given the application context, so the request's lifecycle follows the
            // application rather than the screen that shows the list.
            Glide.with(AiOneApplication.getAppContext()).load(product.getImage()).into(holder.imageStore);
        }
        // The name and packaging go on two lines; for example, "Rice" and "1 kg" become "Rice", a
        // newline, then "1 kg".
        holder.title.setText(String.format("%s%s%s", product.getName(), "\n", product.getPackaging()));
        holder.price.setText(String.format("SRD %s", product.getPrice()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageStore;
        TextView title;
        TextView price;
        SimpleInterface anInterface;
        ImageView button;

        ProductViewHolder(@NonNull View itemView, int viewType, SimpleInterface anInterface) {
            super(itemView);
            this.anInterface = anInterface;
            itemView.setOnClickListener(this);

            imageStore = itemView.findViewById(R.id.imageStore);
            title = itemView.findViewById(R.id.titleTextView);
            price = itemView.findViewById(R.id.textViewPrice);
            button = itemView.findViewById(R.id.imageButtonCart);
        }

        @Override
        public void onClick(View v) {
            // Row taps go to didTapAdd rather than didTap, unlike the other adapters in this
            // package.
            anInterface.didTapAdd(getAdapterPosition());
        }
    }
}
