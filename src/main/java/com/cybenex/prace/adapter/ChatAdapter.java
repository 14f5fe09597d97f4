/*
 * Backs a chat list with an in-memory list of CommentInfo bubbles. add appends one message,
 * addArchive inserts an older page at the top, and set replaces the whole list. Each change
 * notifies the list. getView reuses rows through a Holder, loads the contact's avatar when a row
 * is inflated, and for each position compares sender ids to place the bubble right with the user's
 * avatar or left with the contact's. addArchive casts the context to Chat, so the adapter must be
 * built with that activity.
 */
package com.cybenex.prace.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybenex.prace.Chat;
import com.cybenex.prace.R;
import com.cybenex.prace.model.CommentInfo;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.UserInfo;
import com.cybenex.prace.view.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
   
	private List<CommentInfo> mBubbles = new ArrayList<CommentInfo>();
	private UserInfo mUser;
	private Contact mContact;
	private Bitmap mUserImage;
	private Context mContext = null;
	
	public ChatAdapter(Context context, UserInfo user, Bitmap userImage, Contact contact) {
		this.mUser = user;
		this.mUserImage = userImage;
		this.mContact = contact;
		this.mContext = context;
	}

	public void add(CommentInfo ci) {	
		this.mBubbles.add(ci);
		this.notifyDataSetChanged();
	}	
	
	/**
	 * Reversing and then inserting each item at 0 keeps the page's order at the top: [a, b, c] is
	 * reversed to [c, b, a] and ends up as a, b, c ahead of the existing bubbles. The caller's
	 * list is reversed in place.
	 */
	public void addArchive(List<CommentInfo> allcomments) {
		Collections.reverse(allcomments);
		for (CommentInfo ci : allcomments)
			this.mBubbles.add(0, ci);
		this.notifyDataSetChanged();

		((Chat) mContext).getList().postDelayed(new Runnable() {
			@Override
			public void run() {
				((Chat) mContext).getList().setSelection(Chat.NB_MESSAGE_BY_PAGE);
			}
		}, 500);
	}
	
	public void set(List<CommentInfo> comments) {
		   // Keeps the caller's list itself, so later add and addArchive calls change that list.
		   this.mBubbles = comments;
		   this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.mBubbles.size();
	}
	
	@Override
	public CommentInfo getItem(int position) {		
		return this.mBubbles.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids come from the comment ids, so they stay tied to messages when an archive page
		// shifts positions.
		return this.getItem(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Get userType pour gerer la position et la couleur du commentaire
		Holder holder = null;
		if (convertView == null) {
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.chat_cell, parent, false);
			// Instanciation du holder
			holder = new Holder();
			holder.comment = (TextView) convertView.findViewById(R.id.chatcell_comment_textview);
			
			// Left Avatar == Contact
			holder.avatarLeft = (RoundedImageView) convertView.findViewById(R.id.chatcell_senderleft_imageview);
			// The contact avatar is loaded only when a row is inflated, and recycled rows keep it,
			// since every row of this adapter shows the same contact.
			Picasso.with(mContext).load(mContact.getPictureUrls().getMedium()).noFade().placeholder(R.drawable.profile_picture_default_medium).into(holder.avatarLeft);
			
			// Right Avatar == Me
			holder.avatarRight = (RoundedImageView) convertView.findViewById(R.id.chatcell_senderright_imageview);
			holder.avatarRight.setImageBitmap(this.mUserImage);
			
			holder.layout = (LinearLayout) convertView;
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}
		
		// Color et position en fonction du type d'utilisateur
		CommentInfo comment = getItem(position);
		boolean isSender = false;
		// A bubble counts as the user's only when both ids are non-null and equal; otherwise it is
		// drawn as the contact's.
		if(comment.getCybenexId() != null && this.mUser.getCybenexId() != null)
			if(comment.getCybenexId().equals(this.mUser.getCybenexId())) isSender = true;
		
		// On set le texte, la couleur et le padding de la bulle
		int bubblePading = holder.comment.getPaddingTop();
		holder.comment.setText(comment.getContent());
		holder.comment.setBackgroundResource(isSender ? R.drawable.bg_bubble_right : R.drawable.bg_bubble_left);
		// The top padding is the base value, and the bubble's tail side gets double: the right
		// side for the user's bubbles, the left side for the contact's.
		holder.comment.setPadding(isSender ? bubblePading : bubblePading * 2, bubblePading, isSender ? bubblePading * 2 : bubblePading, bubblePading);
		
		// On gere les avatars (left || right)
		if(isSender) {
			holder.avatarLeft.setVisibility(View.GONE);
			holder.avatarRight.setVisibility(View.VISIBLE);
		} else {
			holder.avatarLeft.setVisibility(View.VISIBLE);
			holder.avatarRight.setVisibility(View.GONE);
		}
		
		holder.layout.setGravity(isSender ? Gravity.RIGHT : Gravity.LEFT);
		
		return convertView;
	}
	
	
	/**
	 * Caches the row's views in the tag so recycled rows skip findViewById.
	 */
	private class Holder {
		TextView comment;
	    RoundedImageView avatarLeft, avatarRight;
	    LinearLayout layout;
	}
	
}
