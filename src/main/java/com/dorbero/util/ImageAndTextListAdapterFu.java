/*
 * Adapts a LinkedList of JSONArray chat messages to a ListView, reading each message by array
 * position. Index 9 chooses which side of a chatlist row is shown, and indexes 1, 4, 5, 6, 7 and 8
 * supply the name, avatar URL, time, content kind and content. getView reuses row views through a
 * ViewCacheFu kept as the view tag. Chat pictures load through AsyncImageLoader and avatars
 * through AsyncFPictureLoader. Callbacks reach their ImageView by URL tag through the ListView, so
 * a view recycled for a different URL is not matched. Tapping a picture opens ShowImage with a
 * derived URL.
 */
package com.dorbero.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.car4s.ShowImage;
import com.dorbero.car4s.c0403.R;

import java.util.LinkedList;

import org.json.JSONArray;

public class ImageAndTextListAdapterFu extends BaseAdapter {
	private LayoutInflater layoutInflater;

	private AsyncImageLoader asyncImageLoader;

	private AsyncFPictureLoader asyncPictureLoader;

	/**
	 * The caller's list itself is kept, not a copy; addItem puts new messages at index 0, so the
	 * newest one is at the top.
	 */
	private LinkedList<JSONArray> imageAndTexts;

	/**
	 * Held so that load callbacks can look up an ImageView by its URL tag after getView has
	 * returned.
	 */
	private ListView listView;

	private Context context;

	public ImageAndTextListAdapterFu(Context context,LinkedList<JSONArray> imageAndTexts,ListView listView){
		this.context=context;
		this.listView=listView;
		asyncImageLoader = new AsyncImageLoader();
		asyncPictureLoader=new AsyncFPictureLoader(context);
		this.imageAndTexts=imageAndTexts;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps the backing list only; notifyDataSetChanged is still needed before the ListView
	 * reflects it.
	 */
	public void sendList(LinkedList<JSONArray> imageAndTexts){
		this.imageAndTexts=imageAndTexts;
	}
	@Override
	public int getCount() {
		return imageAndTexts.size();
	}

	@Override
	public Object getItem(int position) {
		return imageAndTexts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCacheFu viewCache = null;
		// Inflation and the ViewCacheFu lookup happen once per row view; a recycled view returns
		// the same holder from its tag.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.chatlist, null);
			viewCache = new ViewCacheFu(convertView);
			convertView.setTag(viewCache);
		}else{
			viewCache = (ViewCacheFu) convertView.getTag();
		}

		final JSONArray jsonitem = imageAndTexts.get(position);

		// index 9 selects the side of the row: 1 = own message, 2 = message from the other party
		if(jsonitem.optInt(9)==1){


			viewCache.getKfrelativeLayout().setVisibility(View.GONE);
			viewCache.getKftximageView().setVisibility(View.GONE);
			viewCache.getKftxnameView().setVisibility(View.GONE);
			viewCache.getKftxtimeView().setVisibility(View.GONE);

			viewCache.getCzrelativeLayout().setVisibility(View.VISIBLE);
			viewCache.getCztximageView().setVisibility(View.VISIBLE);
			viewCache.getCztxnameView().setVisibility(View.VISIBLE);
			viewCache.getCztxtimeView().setVisibility(View.VISIBLE);


			// An absent index 1 also reads as an empty string through optString, so both cases
			// show the fixed fallback label.
			if(!jsonitem.optString(1).equals("")){
				viewCache.getCztxnameView().setText(jsonitem.optString(1));
			}else{
				viewCache.getCztxnameView().setText("我");
			}
			viewCache.getCztxtimeView().setText(jsonitem.optString(6));

			ImageView chatczimageView = viewCache.getCzimageView();
			TextView chatczTextView = viewCache.getCztextView();

			// The kind at index 7 is compared with two literal markers: a picture bubble loads the
			// URL at index 8, a text bubble shows index 8 directly.
			if(jsonitem.optString(7).equals("图片")){
				chatczTextView.setVisibility(View.GONE);
				chatczimageView.setVisibility(View.VISIBLE);
				// Resetting to the default image keeps a recycled view from showing the last row's
				// picture until the new one arrives.
				chatczimageView.setImageResource(R.drawable.c_ip_default);
				
				if(!jsonitem.optString(8).equals("")){
					
					// This tag is the key that the click handler and findViewWithTag both use,
					// compared with equals.
					chatczimageView.setTag(jsonitem.optString(8));
					
					chatczimageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(context,ShowImage.class);
							
							// insert "-m" before the file extension of the image url
							String imageurl=v.getTag().toString().substring(0, v.getTag().toString().lastIndexOf("."))+"-m"+
							v.getTag().toString().substring(v.getTag().toString().lastIndexOf("."));
							
							intent.putExtra("url",imageurl);
							
							context.startActivity(intent);
							
						}
					});
					
					// A bitmap returned at once is shown directly. Otherwise the default stays
					// until imageLoaded finds a view still tagged with this URL, and the bitmap is
					// discarded when none is.
					Bitmap cachedImage = asyncImageLoader.loadDrawable(jsonitem.optString(8),
							new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(imageBitmap);
							}
						}
					});
					if (cachedImage != null)
						chatczimageView.setImageBitmap(cachedImage);  
				}
			}else if(jsonitem.optString(7).equals("文字")){
				chatczimageView.setVisibility(View.GONE);
				chatczTextView.setText(jsonitem.optString(8));
				chatczTextView.setVisibility(View.VISIBLE);
			}
		}else if(jsonitem.optInt(9)==2){

			viewCache.getCzrelativeLayout().setVisibility(View.GONE);
			viewCache.getCztximageView().setVisibility(View.GONE);
			viewCache.getCztxnameView().setVisibility(View.GONE);
			viewCache.getCztxtimeView().setVisibility(View.GONE);

			viewCache.getKfrelativeLayout().setVisibility(View.VISIBLE);
			viewCache.getKftximageView().setVisibility(View.VISIBLE);
			viewCache.getKftxnameView().setVisibility(View.VISIBLE);
			viewCache.getKftxtimeView().setVisibility(View.VISIBLE);

			// Index 4 is shown as the other party's name with no fallback text.
			viewCache.getKftxnameView().setText(jsonitem.optString(4));
			viewCache.getKftxtimeView().setText(jsonitem.optString(6));

			ImageView chatkfimageView = viewCache.getKfimageView();
			TextView chatkfTextView = viewCache.getKftextView();

			ImageView kftxImageView = viewCache.getKftximageView();
			// An empty avatar URL, or the literal error value, shows the built-in avatar without
			// any load.
			if(jsonitem.optString(5).equals("") || jsonitem.optString(5).equals("error")){
				kftxImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.c_ip_kkh03));
				// Clearing the tag stops a late avatar callback for the URL this recycled view
				// showed before from finding it and replacing the built-in avatar.
				kftxImageView.setTag(null);
			}else if(!jsonitem.optString(5).equals("")){
				kftxImageView.setTag(jsonitem.optString(5));
				// The built-in avatar until this one arrives, not the recycled row's.
				kftxImageView.setImageResource(R.drawable.c_ip_kkh03);

				Bitmap cachedImageTX =asyncPictureLoader.loadDrawable(jsonitem.optString(5),
						new AsyncFPictureLoader.PictureCallback() {
					@Override
					public void pictureLoaded(Bitmap imagebitmap,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageBitmap(imagebitmap);
							// Once the avatar is in place, notifyDataSetChanged makes the ListView
							// rebind its visible rows through getView.
							notifyDataSetChanged();
						}
					}
				});
				if (cachedImageTX != null)
					kftxImageView.setImageBitmap(cachedImageTX); 
			}

			if(jsonitem.optString(7).equals("图片")){
				chatkfTextView.setVisibility(View.GONE);
				chatkfimageView.setVisibility(View.VISIBLE);
				chatkfimageView.setImageResource(R.drawable.c_ip_default);
				if(!jsonitem.optString(8).equals("")){
					chatkfimageView.setTag(jsonitem.optString(8));
					
					chatkfimageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(context,ShowImage.class);
							
							// insert "-m" before the file extension of the image url
							String imageurl=v.getTag().toString().substring(0, v.getTag().toString().lastIndexOf("."))+"-m"+
							v.getTag().toString().substring(v.getTag().toString().lastIndexOf("."));
							
							intent.putExtra("url",imageurl);
							
							context.startActivity(intent);
						}
					});
					
					Bitmap cachedImage = asyncImageLoader.loadDrawable(jsonitem.optString(8),
							new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(imageBitmap);                
							}
						}
					});
					if (cachedImage != null)
						chatkfimageView.setImageBitmap(cachedImage);   
				}
			}else if(jsonitem.optString(7).equals("文字")){
				chatkfimageView.setVisibility(View.GONE);
				chatkfTextView.setText(jsonitem.optString(8));
				chatkfTextView.setVisibility(View.VISIBLE);
			}

		}

		return convertView;
	}

	/**
	 * Inserts the message at position 0 without notifying; the caller has to call
	 * notifyDataSetChanged afterwards.
	 */
	public void addItem(JSONArray item) {
		imageAndTexts.addFirst(item);
	}
}
