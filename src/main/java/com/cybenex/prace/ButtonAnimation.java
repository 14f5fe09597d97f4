/*
 * Animates two groups of buttons in a given layout: gateway buttons and share buttons. Each group
 * fans out from its layout positions while the view with id circle grows to three times its size,
 * and each is pulled back while the circle shrinks to zero. Every method builds one 500 ms
 * AnimatorSet whose ObjectAnimators all play together. Each animator is given only an end value,
 * so motion starts from wherever the view sits at that moment. The id-based methods look views up
 * in the passed layout, while translateButton takes the views directly and alternates reveal and
 * collapse through the static doubleTap flag, which no other method reads or changes.
 */
package com.cybenex.prace;

import android.view.View;

import com.cybenex.prace.utils.DimensionUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Keeps no per-instance state, so every instance shares the single static doubleTap flag, and
 * toggling through one instance affects the next call on any other.
 */
public class ButtonAnimation {
	/**
	 * True after translateButton has started a reveal and false after it has started a collapse.
	 * It is boxed but read by auto-unboxing in translateButton, so it must never be set to null or
	 * that read throws NullPointerException.
	 */
	public static Boolean doubleTap = false;

	/**
     * Set up animations to reveal gateway buttons.
     */
    void autoAnimateGatewayButton(View layout) {
       

        // Views are looked up on every call. If an id is missing from the layout, findViewById
        // gives null and the getContext() call below throws NullPointerException.
        final View mGatewayDropbox = layout.findViewById(R.id.dropbox_gateway_btn);
        final View mGatewayGmail = layout.findViewById(R.id.gmail_gateway_btn);
        final View mGatewayGoogle = layout.findViewById(R.id.google_gateway_btn);
        final View mGatewayGoogleOnline = layout.findViewById(R.id.google_online);
        final View mGatewayJabber = layout.findViewById(R.id.jabber_gateway_btn);
        final View mGatewayYahoo = layout.findViewById(R.id.yahoo_gateway_btn);
        final View mCircle = layout.findViewById(R.id.circle);
        final AnimatorSet set = new AnimatorSet();

        // Targets in dp go through DimensionUtils.dpToPx with each view's context. Negative
        // translationY moves up and positive moves down, so Dropbox rises 80 dp and Google moves
        // 65 dp left and stays level, since its Y target is 0. Google online goes 45 left and 20
        // down, Yahoo 75 right and 20 down, Gmail 35 right and 80 down, and Jabber 35 left and 80
        // down.
        final ValueAnimator dropboxAnim = ObjectAnimator.ofFloat(
                mGatewayDropbox, "translationY", DimensionUtils.dpToPx(mGatewayDropbox.getContext(), -80));
        final ValueAnimator GoogleAnimX = ObjectAnimator.ofFloat(
                mGatewayGoogle, "translationX", DimensionUtils.dpToPx(mGatewayGoogle.getContext(), -65));
        final ValueAnimator GoogleAnimY = ObjectAnimator.ofFloat(
                mGatewayGoogle, "translationY", DimensionUtils.dpToPx(mGatewayGoogle.getContext(), 0));
        final ValueAnimator GoogleOnlineAnimX = ObjectAnimator.ofFloat(
                mGatewayGoogleOnline, "translationX", DimensionUtils.dpToPx(mGatewayGoogleOnline.getContext(), -45));
        final ValueAnimator GoogleOnlineAnimY = ObjectAnimator.ofFloat(
                mGatewayGoogleOnline, "translationY", DimensionUtils.dpToPx(mGatewayGoogleOnline.getContext(), 20));
        final ValueAnimator YahooAnimX = ObjectAnimator.ofFloat(
                mGatewayYahoo, "translationX", DimensionUtils.dpToPx(mGatewayYahoo.getContext(), 75));
        final ValueAnimator YahooAnimY = ObjectAnimator.ofFloat(
                mGatewayYahoo, "translationY", DimensionUtils.dpToPx(mGatewayYahoo.getContext(), 20));
        final ValueAnimator GmailAnimX = ObjectAnimator.ofFloat(
                mGatewayGmail, "translationX", DimensionUtils.dpToPx(mGatewayGmail.getContext(), 35));
        final ValueAnimator GmailAnimY = ObjectAnimator.ofFloat(
                mGatewayGmail, "translationY", DimensionUtils.dpToPx(mGatewayGmail.getContext(), 80));
        final ValueAnimator JabberAnimX = ObjectAnimator.ofFloat(
                mGatewayJabber, "translationX", DimensionUtils.dpToPx(mGatewayJabber.getContext(), -35));
        final ValueAnimator JabberAnimY = ObjectAnimator.ofFloat(
                mGatewayJabber, "translationY", DimensionUtils.dpToPx(mGatewayJabber.getContext(), 80));
        // The scale is a plain factor, not a dp value, so it is passed without conversion; 3 makes
        // the circle three times its layout size.
        final ValueAnimator scaleX = ObjectAnimator.ofFloat(mCircle,
                "scaleX", 3);
        final ValueAnimator scaleY = ObjectAnimator.ofFloat(mCircle,
                "scaleY", 3);       

        // setDuration on the set gives each child 500 ms, and playTogether starts them all at
        // once, so every button and the circle arrive together. No visibility is changed here, so
        // the gateway views appear only if the layout already shows them.
        set.setDuration(500).playTogether(dropboxAnim, JabberAnimX, JabberAnimY,
        		GmailAnimX,GmailAnimY, YahooAnimX, YahooAnimY, GoogleAnimX, 
        		GoogleAnimY,GoogleOnlineAnimX, GoogleOnlineAnimY, scaleX, scaleY);
        set.start();

    }

    /**
     * Resets the gateway buttons to their initial positions. 
     */
    void resetGateway(View layout) {
    	
    	// The same lookups as the reveal are repeated rather than stored, so reveal and reset work
    	// on any layout that holds these ids.
    	final View mGatewayDropbox = layout.findViewById(R.id.dropbox_gateway_btn);
    	final View mGatewayGmail = layout.findViewById(R.id.gmail_gateway_btn);
    	final View mGatewayGoogle = layout.findViewById(R.id.google_gateway_btn);
    	final View mGatewayGoogleOnline = layout.findViewById(R.id.google_online);
    	final View mGatewayJabber = layout.findViewById(R.id.jabber_gateway_btn);
        final View mGatewayYahoo = layout.findViewById(R.id.yahoo_gateway_btn);
        final View mCircle = layout.findViewById(R.id.circle);
        final AnimatorSet set = new AnimatorSet();
        
    	// Every translation goes back to 0, the view's own layout position, starting from its
    	// current offset, so a reset during an unfinished reveal reverses it from mid-way.
    	final ValueAnimator dropboxAnim = ObjectAnimator.ofFloat(mGatewayDropbox,
                 "translationY", DimensionUtils.dpToPx(mGatewayDropbox.getContext(), 0));
    	final ValueAnimator GoogleAnimX = ObjectAnimator.ofFloat(mGatewayGoogle,
                 "translationX", DimensionUtils.dpToPx(mGatewayGoogle.getContext(), 0));
    	final ValueAnimator GoogleAnimY = ObjectAnimator.ofFloat(mGatewayGoogle,
    				 "translationY", DimensionUtils.dpToPx(mGatewayGoogle.getContext(), 0));
    	final ValueAnimator GoogleOnlineAnimX = ObjectAnimator.ofFloat(mGatewayGoogleOnline,
    				 "translationX", DimensionUtils.dpToPx(mGatewayGoogleOnline.getContext(), 0));
    	final ValueAnimator GoogleOnlineAnimY = ObjectAnimator.ofFloat(mGatewayGoogleOnline,
    				 "translationY", DimensionUtils.dpToPx(mGatewayGoogleOnline.getContext(), 0));
    	final ValueAnimator YahooAnimX = ObjectAnimator.ofFloat(mGatewayYahoo,
    				 "translationX", DimensionUtils.dpToPx(mGatewayYahoo.getContext(), 0));
    	final ValueAnimator YahooAnimY = ObjectAnimator.ofFloat(mGatewayYahoo,
    				 "translationY", DimensionUtils.dpToPx(mGatewayYahoo.getContext(), 0));
    	final ValueAnimator GmailAnimX = ObjectAnimator.ofFloat(mGatewayGmail,
                 "translationX", DimensionUtils.dpToPx(mGatewayGmail.getContext(), 0));
    	final ValueAnimator GmailAnimY = ObjectAnimator.ofFloat(mGatewayGmail,
    				 "translationY", DimensionUtils.dpToPx(mGatewayGmail.getContext(), 0));
    	final ValueAnimator JabberAnimX = ObjectAnimator.ofFloat(mGatewayJabber,
                 "translationX", DimensionUtils.dpToPx(mGatewayJabber.getContext(), 0));
    	final ValueAnimator JabberAnimY = ObjectAnimator.ofFloat(mGatewayJabber,
                 "translationY", DimensionUtils.dpToPx(mGatewayJabber.getContext(), 0));
    	// Scaling the circle to 0 shrinks it to nothing. Unlike resetPromote, no view is set GONE
    	// here, so the gateway buttons stay visible at their base positions.
    	final ValueAnimator scaleX = ObjectAnimator.ofFloat(mCircle,
				"scaleX", 0);
		final ValueAnimator scaleY = ObjectAnimator.ofFloat(mCircle,
				"scaleY", 0);
    	
    	set.setDuration(500).playTogether(dropboxAnim,JabberAnimX,JabberAnimY, GmailAnimX,
				GmailAnimY, YahooAnimX, YahooAnimY, GoogleAnimX, GoogleAnimY,
				GoogleOnlineAnimX, GoogleOnlineAnimY, scaleX, scaleY);
		set.start();
    }

    /**
     * Reset method for the "share" buttons. 
     */
    void resetPromote(View layout) {
    	 // The link button is only rotated; neither promote method ever hides it.
    	 final View mGoogleButton = layout.findViewById(R.id.google_btn);
         final View mFacebookButton = layout.findViewById(R.id.facebook_btn);
         final View mMoreButton = layout.findViewById(R.id.more_btn);
         final View mTwitterButton = layout.findViewById(R.id.twitter_btn);
         final View mCircle = layout.findViewById(R.id.circle);
         final View mLinkButton = layout.findViewById(R.id.link_btn);
        
         // Each target of 0 undoes the single axis that view moves on when revealed: X for Google
         // and Twitter, Y for Facebook and More. The link button turns back from 180 to 0 degrees.
         final ValueAnimator googleAnim = ObjectAnimator.ofFloat(mGoogleButton,
                 "translationX", 0);
         final ValueAnimator facebookAnim = ObjectAnimator.ofFloat(mFacebookButton,
                 "translationY", 0 );
         final ValueAnimator moreAnim = ObjectAnimator.ofFloat(mMoreButton,
                 "translationY", 0);
         final ValueAnimator twitterAnim = ObjectAnimator.ofFloat(mTwitterButton,
                 "translationX", 0);
         final ValueAnimator scaleX = ObjectAnimator.ofFloat(mCircle,
                 "scaleX", 0);
         final ValueAnimator scaleY = ObjectAnimator.ofFloat(mCircle,
                 "scaleY", 0);
         final ValueAnimator linkAnim = ObjectAnimator.ofFloat(mLinkButton, 
                 "rotation", 0);
         final AnimatorSet set = new AnimatorSet();
        
         set.setDuration(500).playTogether(linkAnim,googleAnim, 
        		 facebookAnim, moreAnim, twitterAnim, scaleX, scaleY);
         set.start();
         // The listener is attached after start() and still fires, because the end comes 500 ms
         // later. Only facebookAnim carries it, but every child shares that duration and start, so
         // its end is the end of the whole collapse.
         facebookAnim.addListener(new Animator.AnimatorListener() {
             @Override
             public void onAnimationStart(Animator animator) {
                 // No op.
             }

             @Override
             public void onAnimationEnd(Animator animator) {
                 // Unlike the collapse in translateButton, this hides the views without checking
                 // doubleTap. GONE removes them from layout until autoAnimatePromoteButton or a
                 // reveal shows them again.
                 mGoogleButton.setVisibility(View.GONE);
                 mFacebookButton.setVisibility(View.GONE);
                 mMoreButton.setVisibility(View.GONE);
                 mTwitterButton.setVisibility(View.GONE);
                 mCircle.setVisibility(View.GONE);
             }

             @Override
             public void onAnimationCancel(Animator animator) {
                 // No op.
             }

             @Override
             public void onAnimationRepeat(Animator animator) {
                 // No op.
             }
         });
    	
    }

    /**
     * Set up animations to reveal share buttons
     */
    void autoAnimatePromoteButton(View layout) {
        final View mGoogleButton = layout.findViewById(R.id.google_btn);
        final View mFacebookButton = layout.findViewById(R.id.facebook_btn);
        final View mMoreButton = layout.findViewById(R.id.more_btn);
        final View mTwitterButton = layout.findViewById(R.id.twitter_btn);
        final View mCircle = layout.findViewById(R.id.circle);
        final View mLinkButton = layout.findViewById(R.id.link_btn);
        final AnimatorSet set = new AnimatorSet();

        // Views are made visible before animating so they can be seen moving out, since an earlier
        // reset or collapse may have left them GONE.
        mGoogleButton.setVisibility(View.VISIBLE);
        mFacebookButton.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(View.VISIBLE);
        mTwitterButton.setVisibility(View.VISIBLE);
        mCircle.setVisibility(View.VISIBLE);

        // Each share button travels 80 dp on one axis: Google left, Facebook up, More down and
        // Twitter right. Meanwhile the circle grows to 3 and the link button turns to 180 degrees.
        final ValueAnimator googleAnim = ObjectAnimator.ofFloat(mGoogleButton,
                "translationX", DimensionUtils.dpToPx(mGoogleButton.getContext(), -80));
        final ValueAnimator facebookAnim = ObjectAnimator.ofFloat(mFacebookButton,
                "translationY", DimensionUtils.dpToPx(mFacebookButton.getContext(), -80));
        final ValueAnimator moreAnim = ObjectAnimator.ofFloat(mMoreButton,
                "translationY", DimensionUtils.dpToPx(mMoreButton.getContext(), 80));
        final ValueAnimator twitterAnim = ObjectAnimator.ofFloat(mTwitterButton,
                "translationX", DimensionUtils.dpToPx(mTwitterButton.getContext(), 80));
        final ValueAnimator scaleX = ObjectAnimator.ofFloat(mCircle,
                "scaleX", 3);
        final ValueAnimator scaleY = ObjectAnimator.ofFloat(mCircle,
                "scaleY", 3);
        
        final ValueAnimator linkAnim = ObjectAnimator.ofFloat(mLinkButton, 
                "rotation", 180);

        // doubleTap is left unchanged, so a later translateButton call that finds it false runs
        // its reveal branch over buttons this method has already revealed.
        set.setDuration(500).playTogether(linkAnim,googleAnim, facebookAnim, moreAnim,
        		twitterAnim, scaleX, scaleY);
        set.start();

    }
    
    /**
     * Toggles the share buttons: reveals them on one call, hides them on the next.
     */
    void translateButton(final View mLinkButton, final View mCircle, final View mFacebookButton, final View mGoogleButton
    		, final View mTwitterButton, final View mMoreButton){
         		
    		// One set is built per call and started only in the branch that runs.
    		final AnimatorSet set = new AnimatorSet();
    		
	    	// Example: the first call finds false, reveals and sets true; the second collapses and
	    	// sets false; the third reveals again. The else-if test holds whenever this one fails,
	    	// since the flag only ever holds false or true.
	    	if(!doubleTap){
	    		mGoogleButton.setVisibility(View.VISIBLE);
	            mFacebookButton.setVisibility(View.VISIBLE);
	            mMoreButton.setVisibility(View.VISIBLE);
	            mTwitterButton.setVisibility(View.VISIBLE);
	            mCircle.setVisibility(View.VISIBLE);
	
	            final ValueAnimator googleAnim = ObjectAnimator.ofFloat(mGoogleButton,
	                    "translationX", DimensionUtils.dpToPx(mGoogleButton.getContext(), -80));
	            final ValueAnimator facebookAnim = ObjectAnimator.ofFloat(mFacebookButton,
	                    "translationY", DimensionUtils.dpToPx(mFacebookButton.getContext(), -80));
	            final ValueAnimator moreAnim = ObjectAnimator.ofFloat(mMoreButton,
	                    "translationY", DimensionUtils.dpToPx(mMoreButton.getContext(), 80));
	            final ValueAnimator twitterAnim = ObjectAnimator.ofFloat(mTwitterButton,
	                    "translationX", DimensionUtils.dpToPx(mTwitterButton.getContext(), 80));
	            final ValueAnimator scaleX = ObjectAnimator.ofFloat(mCircle,
	                    "scaleX", 3);
	            final ValueAnimator scaleY = ObjectAnimator.ofFloat(mCircle,
	                    "scaleY", 3);
	            
	            final ValueAnimator linkAnim = ObjectAnimator.ofFloat(mLinkButton, 
	                    "rotation", 180);
	
	            // Same targets and timing as autoAnimatePromoteButton, so either method yields the
	            // same revealed layout.
	            set.setDuration(500).playTogether(linkAnim,googleAnim, facebookAnim, moreAnim, twitterAnim, scaleX, scaleY);
	            set.start();
	            // The flag is set right after start rather than at the end, so a tap during the
	            // 500 ms reveal already takes the collapse branch, which animates from the
	            // buttons' current positions.
	            doubleTap=true;
	        
	    	} else if (doubleTap){
	    		
					 // Each view heads back to its untranslated position, the circle to scale 0
					 // and the link button to 0 degrees, starting from its present values.
					 final ValueAnimator googleAnim = ObjectAnimator.ofFloat(mGoogleButton, "translationX", 0);
	                 final ValueAnimator facebookAnim = ObjectAnimator.ofFloat(mFacebookButton, "translationY", 0);
	                 final ValueAnimator moreAnim = ObjectAnimator.ofFloat(mMoreButton, "translationY", 0);
	                 final ValueAnimator twitterAnim = ObjectAnimator.ofFloat(mTwitterButton, "translationX", 0);
	                 final ValueAnimator scaleX = ObjectAnimator.ofFloat(mCircle, "scaleX", 0);
	                 final ValueAnimator scaleY = ObjectAnimator.ofFloat(mCircle, "scaleY", 0);
	                 final ValueAnimator linkAnim = ObjectAnimator.ofFloat(mLinkButton, "rotation", 0);
	                 set.setDuration(500).playTogether(linkAnim,googleAnim, facebookAnim, moreAnim, twitterAnim, scaleX, scaleY);
	                 set.start();
	                 // Flipped when the collapse starts, as in the reveal branch; the views are
	                 // hidden only later, in the end listener, unless a reveal has started since.
	                 doubleTap=false;
	                 // The listener is added after start() and still runs, since the end comes 500
	                 // ms later. Only facebookAnim holds it, and its end coincides with the end of
	                 // the whole set because all children share one duration.
	                 facebookAnim.addListener(new Animator.AnimatorListener() {
	                     @Override
	                     public void onAnimationStart(Animator animator) {
	                         // No op.
	                     }

	                     @Override
	                     public void onAnimationEnd(Animator animator) {
	                         // A reveal started before this collapse ended keeps its buttons.
	                         if (doubleTap) return;
	                         mGoogleButton.setVisibility(View.GONE);
	                         mFacebookButton.setVisibility(View.GONE);
	                         mMoreButton.setVisibility(View.GONE);
	                         mTwitterButton.setVisibility(View.GONE);
	                         mCircle.setVisibility(View.GONE);
	                     }

	                     @Override
	                     public void onAnimationCancel(Animator animator) {
	                         // No op.
	                     }

	                     @Override
	                     public void onAnimationRepeat(Animator animator) {
	                         // No op.
	                     }
	                 });	    			    		
	    		
	    	} 

    }
}
