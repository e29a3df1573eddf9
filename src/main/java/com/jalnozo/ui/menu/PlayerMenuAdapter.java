/*
 * Binds menu items to grid cells from three parallel lists indexed by position. The lists hold the
 * label, an index into MenuIconItem.menuList, and an icon colour as hex digits without '#'. The
 * item count comes from the label list alone, so the other two lists must be at least as long.
 * Clicks go to a single ItemClickListener along with the item's position.
 */
package com.jalnozo.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnozo.utils.MenuIconItem;
import com.gardevia.core.R;

import java.util.List;

public class PlayerMenuAdapter extends RecyclerView.Adapter<PlayerMenuAdapter.ViewHolder> {

  private List<String> mItemComponentBody;
  private List<Integer> mItemComponentId;
  private List<String> mItemComponentColorIcon;


  private LayoutInflater mInflater;
  private Context mContext;
  private ItemClickListener mClickListener;

  public PlayerMenuAdapter(Context context, List<String> data, List<Integer> iconIds, List<String> colorIcon) {
    this.mInflater = LayoutInflater.from(context);
    this.mItemComponentBody = data;
    this.mItemComponentId = iconIds;
    this.mItemComponentColorIcon = colorIcon;
    this.mContext = context;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = mInflater.inflate(R.layout.item_player_menu, parent, false);
    return new PlayerMenuAdapter.ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
    String text = mItemComponentBody.get(position);

    int icon_id;

    Integer rawIconId=mItemComponentId.get(position);
    String rawColorIcon=mItemComponentColorIcon.get(position);

    // Если что-то не так то берем дефолтное
    if(rawIconId!=null && rawIconId>=0 && rawIconId< MenuIconItem.menuList.length){
      icon_id=rawIconId;
    } else {
      icon_id=0;
    }

    // Column 2 of the chosen menuList row is used as the drawable resource id.
    int resId= (int) MenuIconItem.menuList[icon_id][2];
    holder.imageIcon.setImageResource(resId);


    // A null or unparseable colour tints the icon white. SRC_IN keeps the icon's alpha and
    // replaces its colour.
    int tint = Color.WHITE;
    if (rawColorIcon != null){
      try {
        // E.g. "00FF00" becomes "#00FF00". A string that parseColor rejects throws, and the catch
        // resets the tint to white.
        tint = Color.parseColor("#"+rawColorIcon);
      } catch (Exception e) {
        tint = Color.WHITE;
      }
    }

    holder.imageIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    holder.tvText.setText(text);

    // then set the onClickListener inside onBindViewHolder instead of inside onCreateViewHolder
    holder.imageBg.setOnClickListener(v -> mClickListener.onItemClick(v, position));
  }

  @Override
  public int getItemCount() {
    return mItemComponentBody.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView tvText;
    ImageView imageBg;
    ImageView imageIcon;

    ViewHolder(View itemView) {
      super(itemView);
      tvText = itemView.findViewById(R.id.textView279);
      imageBg = itemView.findViewById(R.id.imageView162);
      imageIcon = itemView.findViewById(R.id.imageView163);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // Taps elsewhere on the item use the current adapter position, which is
      // RecyclerView.NO_POSITION while a layout update is pending.
      if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
    }
  }

  /**
   * Only one listener is kept; a later call replaces the earlier one.
   */
  public void setClickListener(ItemClickListener itemClickListener) {
    this.mClickListener = itemClickListener;
  }

  public interface ItemClickListener {
    void onItemClick(View view, int position);
  }
}
