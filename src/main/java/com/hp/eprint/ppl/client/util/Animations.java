package com.hp.eprint.ppl.client.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * @brief Provides transition animations and default UI positioning behavior.
 */
public class Animations {

	/**
	 * @brief Slide screen from right
	 */
	public static Animation slideFromRight() {
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		
		slide.setDuration(250);
		slide.setInterpolator(new AccelerateInterpolator());
		slide.setFillAfter(true);
		return slide;
	}

	/**
	 * @brief Slide screen from left
	 */
	public static Animation slideFromLeft() {
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		
		slide.setDuration(250);
		slide.setInterpolator(new AccelerateInterpolator());
		slide.setFillAfter(true);
		return slide;
	}

	/**
	 * @brief Animation for translation from right to left
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */

	public static Animation inFromRightAnimation(int duration) {

		Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromRight.setDuration(duration);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;

	}

	/**
	 * @brief Animation for translation from right to left
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */

	public static Animation outToLeftAnimation(int duration) {

		Animation outtoLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoLeft.setDuration(duration);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;

	}

	/**
	 * @brief Animation for translation from left to right
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */

	public static Animation inFromLeftAnimation(int duration) {

		Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(duration);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;

	}

	/**
	 * @brief Animation for translation from left to right
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */

	public static Animation outToRightAnimation(int duration) {

		Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoRight.setDuration(duration);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;

	}

	/**
	 * @brief Animation for translation from down to up
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */

	public static Animation outToUpAnimation(int duration) {

		Animation outtoUp = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoUp.setDuration(duration);
		outtoUp.setInterpolator(new AccelerateInterpolator());
		return outtoUp;

	}
	/**
	 * @brief Animation for translation from up to down
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */
	public static Animation inFromDownAnimation(int duration) {

		Animation inFromDown = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f
		);
		inFromDown.setDuration(duration);
		inFromDown.setInterpolator(new AccelerateInterpolator());
		return inFromDown;

	}

	/**
	 * @brief Animation for transition from out to in
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */
	
	public static Animation inFromOutAnimation(int duration) {
		Animation inFromOut = new AlphaAnimation(1.0f,0.0f);
		inFromOut.setDuration(duration);
		inFromOut.setInterpolator(new AccelerateInterpolator());
		return inFromOut;
	}

	/**
	 * @brief Animation for transition from in to out
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */
	
	public static Animation outToInAnimation(int duration) {
		Animation outToIn = new AlphaAnimation(0.0f,1.0f);
		outToIn.setDuration(duration);
		outToIn.setInterpolator(new AccelerateInterpolator());
		return outToIn;
	}

	/**
	 * @brief Animation for showing bottom bar
	 * @param height pixel height of the bottom bar
	 * @return the animation
	 */
	
	public static Animation showBottomBar(int height) {
		TranslateAnimation animation = new TranslateAnimation(0,0,height,0);
		animation.setDuration(400);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	/**
	 * @brief Animation for hiding bottom bar
	 * @param height pixel height of the bottom bar
	 * @return the animation
	 */
	
	public static Animation hideBottomBar(int height) {
		TranslateAnimation animation = new TranslateAnimation(0,0,0,height);
		animation.setDuration(400);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	/**
	 * @brief Fade out transition animation
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */
	
	public static Animation fadeOut(int duration) {
		AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setStartOffset(1000);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * @brief Fade in transition animation
	 * @param duration the length of the animation in milliseconds
	 * @return the animation
	 */
	
	public static Animation fadeIn(int duration) {
		AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setStartOffset(1000);
		animation.setDuration(duration);
		return animation;
	}

}
