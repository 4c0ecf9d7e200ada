/*
 * Runs a self-playing demo on top of the activity when it was launched with the demo-mode extra.
 * The subclass supplies an iterator of actions. Each action runs on the main-thread handler and,
 * when it is done, posts the shared runner again, so the script advances one action at a time and
 * pauses when an action posts nothing. A hand image on an overlay layout follows the script. Touch
 * actions become injected MotionEvents sent through dispatchTouchEvent, which drops real input
 * while in demo mode. onResume builds and starts the script from its first action, and onPause
 * halts it.
 */
package com.qualcomm.qces.objectcloneremoveshared.ui;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualcomm.qces.R;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.Action;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.BlockAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.CallbackAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.DelayAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.HandMultiTouchModeAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.HandVisibilityAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.TouchAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.TranslateAbsoluteAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.TranslateAbsoluteCallbackAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.TranslateAction;
import com.qualcomm.qces.objectcloneremoveshared.ui.DemoScriptBuilder.TranslateRelativePathAction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

public abstract class DemoActivity extends Activity {
  
  /**
   * Boolean intent extra that turns demo mode on; onCreate reads it once.
   */
  private static final String KEY_DEMO_MODE = "com.qualcomm.qces.objectcloneremoveshared.ui.DemoActivity.KEY_DEMO_MODE";
  /**
   * Device id stamped on every injected MotionEvent; in demo mode dispatchTouchEvent lets only
   * events carrying it through.
   */
  private static final int INPUT_DEVICE_DEMO_MODE_TOUCH_INJECTOR = 42;
  /**
   * Delay in ms before the next action is posted after an animated action ends.
   */
  private static final int INVALIDATE_DELAY_MS = 10;
  
  private boolean mInDemoMode;
  
  private Handler mHandler;
  private FrameLayout mRootLayout;
  private boolean mInitialized;
  /**
   * Runner that takes the next action from the current script iterator; executeDemo rebuilds it on
   * each start and postNextAction reposts it.
   */
  private Runnable mRunDemoScript;
  private AnimatorSet mFingerAnimator;
  private ImageView mHandView;
  private Hand mHand;
  
  /**
   * Set by a BlockAction. While it is true nothing posts the runner, until unblockDemo clears it.
   */
  private boolean mDemoBlocked;
  
  /**
   * Down time shared by every event of one gesture, set at its first ACTION_DOWN.
   */
  private long mTouchEventStartTime;
  
  /**
   * One entry per finger now down, in press order. The last entry is always the newest finger, and
   * up and move events act on it.
   */
  private final LinkedList<PointerProperties> mPointerProperties = new LinkedList<PointerProperties>();
  /**
   * Window coordinates of each finger, parallel to mPointerProperties; MotionEvent.obtain reads
   * both lists by index.
   */
  private final LinkedList<PointerCoords> mPointerCoords = new LinkedList<PointerCoords>();
  /**
   * Positions saved when an extra finger goes down, restored last-in first-out as fingers lift.
   */
  private final Stack<Point> mHeldFingerPositions = new Stack<Point>();
  
  /**
   * Root-layout position of the hand's focal point; positionHand places the view from it.
   */
  private final Point mHandPos = new Point();
  /**
   * Position that translate and touch offsets are relative to. It aliases mHandPos while no more
   * than one finger is down, so moves drag the hand. An extra finger replaces it with that
   * finger's own Point, so later moves go to that finger and the hand stays put.
   */
  private Point mCurrentPos;
  /**
   * Root layout's location in the window. It is added to script coordinates because injected
   * events are dispatched in window coordinates.
   */
  private final int[] mTouchOffset = new int[2];
  
  /**
   * Called on every demo start; the returned iterator is consumed one action at a time on the main
   * thread.
   */
  protected abstract Iterator<DemoScriptBuilder.Action> buildDemoScript(ViewGroup contentLayout);
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mInDemoMode = getIntent().getBooleanExtra(KEY_DEMO_MODE, false);
    if (mInDemoMode) {
      // Keeps the display on for as long as this window is shown.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    if (mInDemoMode) {
      startDemo();
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    if (mInDemoMode) {
      // Halts the script; the next resume starts it again from the beginning rather than
      // continuing.
      stopDemo();
    }
  }
  
  @Override
  public void onBackPressed() {
    if (mInDemoMode) {
      // Go to HOME instead of the previous activity
      Intent homeIntent = new Intent(Intent.ACTION_MAIN);
      homeIntent.addCategory(Intent.CATEGORY_HOME);
      startActivity(homeIntent);
      finish();
    } else {
      super.onBackPressed();
    }
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // In demo mode, only the touch injector input can be seen as valid. Otherwise ignore it
    if (mInDemoMode
        && ev.getDeviceId() != INPUT_DEVICE_DEMO_MODE_TOUCH_INJECTOR) {
      // Returning true marks the event as handled, so real touches never reach the views or mix
      // into the injected gesture.
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }
  
  protected boolean isInDemoMode() {
    return mInDemoMode;
  }
  
  /**
   * Resumes a script paused by a BlockAction. When the script is not blocked it does nothing, so
   * extra calls cannot post the runner twice.
   */
  protected void unblockDemo() {
    if (mDemoBlocked) {
      mDemoBlocked = false;
      postNextAction(0);
    }
  }
  
  /**
   * Marks an intent so the started activity runs in demo mode; FLAG_ACTIVITY_NO_HISTORY keeps that
   * activity out of the back stack once it is left.
   */
  public static void makeDemoActivityLaunchIntent(Intent launchIntent) {
    launchIntent.putExtra(KEY_DEMO_MODE, true);
    
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
  }
  
  @Override
  public void startActivity(Intent intent) {
    // Any activity started from demo mode is launched in demo mode as well.
    if (mInDemoMode) {
      makeDemoActivityLaunchIntent(intent);
    }
    
    super.startActivity(intent);
  }
  
  private void startDemo() {
    // Created on first start from the main thread, so every script step and callback runs there.
    // stopDemo removes the 100 ms delayed start below if the activity pauses first.
    if (mHandler == null) {
      mHandler = new Handler();
    }
    // Build root layout if not yet done
    if (mRootLayout == null) {
      // Make a root layout for the activity
      mRootLayout = new FrameLayout(this);
      // The overlay sits on top of the subclass content. It is the layout handed to
      // buildDemoScript and the coordinate space for the hand and for touches.
      addContentView(mRootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    // Post a message to execute the demo on mainloop after a short delay
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        executeDemo();
      }
    }, 100);
  }
  
  /**
   * Creates the hand once, then on every start resets all touch and hand state and builds a fresh
   * script iterator, so a restarted demo begins from a clean state.
   */
  private void executeDemo() {
    if (!mInitialized) {
      // Fetch hand drawables from resources
      mHandView = (ImageView) getLayoutInflater().inflate(R.layout.demo_hand_image_view, null);
      mHandView.setImageDrawable(Hand.getHandDrawable(this));
      // Any relayout, such as one following a drawable level change, moves the hand so its focal
      // point sits on mHandPos again.
      mHandView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
          positionHand();
        }
      });
      mRootLayout.addView(mHandView);
      
      mHand = new Hand(this);
      
      mInitialized = true;
    }
    
    // Always reset touch points.
    mPointerProperties.clear();
    mPointerCoords.clear();
    mHeldFingerPositions.clear();
    // Re-aliases mCurrentPos to mHandPos, since a previous run may have left it pointing at an
    // extra finger's Point, and puts both at the overlay origin.
    mCurrentPos = mHandPos;
    mCurrentPos.set(0, 0);
    mTouchEventStartTime = 0;
    mRootLayout.getLocationInWindow(mTouchOffset);
    
    // Reset hand properties
    mDemoBlocked = false;
    // Hand type becomes invalid, so the following updateHandType reports a change and sets the
    // drawable level.
    mHand.reset();
    // Starts hidden at once; the zero-duration path posts no action, so this does not advance the
    // script.
    setHandVisibility(false, 0);
    updateHandType();
    
    // Build the actual demo script
    final Iterator<Action> actionListIterator = buildDemoScript(mRootLayout);
    mRunDemoScript = new Runnable() {
      @Override
      public void run() {
        if (actionListIterator.hasNext()) {
          runAction(actionListIterator.next());
        }
      }
    };
    
    // Start running the actions soon, allowing for hand type to be displayed
    mHandler.post(mRunDemoScript);
  }
  
  private void stopDemo() {
    // Removing the pending runners, the delayed start included, halts the script between actions.
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
    }
    if (mFingerAnimator != null) {
      // Without its listeners, the cancelled finger move injects no touch and posts no next action
      for (Animator step : mFingerAnimator.getChildAnimations()) {
        step.removeAllListeners();
      }
      mFingerAnimator.removeAllListeners();
      mFingerAnimator.cancel();
      mFingerAnimator = null;
    }
    if (mHandView != null) {
      // Stop any animations in progress
      mHandView.setAnimation(null);
    }
    if (mHand != null) {
      // Make hand invisible
      setHandVisibility(false, 0);
    }
  }
  
  /**
   * Runs one action, chosen by type. Instant actions post the runner with no delay. Animated ones
   * post it from their end listener. A delay posts it after durationMs, and a block posts nothing.
   */
  private void runAction(Action action) {
    if (action instanceof DelayAction) {
      
      // For example, addDelayAction(500) posts the runner 500 ms later.
      postNextAction(action.durationMs);
      
    } else if (action instanceof BlockAction) {
      
      // No repost here: the script waits until the subclass calls unblockDemo.
      mDemoBlocked = true;
      
    } else if (action instanceof HandVisibilityAction) {
      
      HandVisibilityAction hva = (HandVisibilityAction) action;
      setHandVisibility(hva.visible, hva.durationMs);
      
    } else if (action instanceof HandMultiTouchModeAction) {
      
      HandMultiTouchModeAction hmtma = (HandMultiTouchModeAction) action;
      // The chosen drawing only shows while two or more fingers are down (see
      // Hand.updateHandType).
      switch (hmtma.mode) {
        case NONE:
          mHand.setMultiTouchHandType(Hand.HAND_TOUCH);
          break;
        case PINCH:
          mHand.setMultiTouchHandType(Hand.HAND_PINCH);
          break;
        case STRETCH:
          mHand.setMultiTouchHandType(Hand.HAND_STRETCH);
          break;
        default:
          throw new RuntimeException("Unknown multitouch hand type");
      }
      // Note/hack: This does not count as a time consuming action: Update the type synchronously
      updateHandType();
      postNextAction(0);
      
    } else if (action instanceof TranslateAction) {
      
      Path path;
      if (action instanceof TranslateAbsoluteAction) {
        TranslateAbsoluteAction taa = (TranslateAbsoluteAction) action;
        path = new Path();
        // The path starts at 0,0 and holds the offset from the current position. For example, from
        // (100,200) to a target of (300,250) this is rLineTo(200, 50).
        path.rLineTo(taa.x - mCurrentPos.x, taa.y - mCurrentPos.y);
      } else if (action instanceof TranslateAbsoluteCallbackAction) {
        TranslateAbsoluteCallbackAction taca = (TranslateAbsoluteCallbackAction) action;
        // Resolved when the action runs rather than when the script is built.
        Point dst = taca.callback.getAbsolutePosition();
        path = new Path();
        path.rLineTo(dst.x - mCurrentPos.x, dst.y - mCurrentPos.y);        
      } else if (action instanceof TranslateRelativePathAction) {
        // Already relative; segmentPath places its start at the current position.
        path = ((TranslateRelativePathAction) action).path;
      } else {
        throw new RuntimeException("Unknown translate action type");
      }
      
      // Determine if we need to animate the hand, or an additional finger too
      if (getTouchCount() <= 1) {
        translateHandTo(path, action.durationMs);
      } else {
        translateAdditionalFingerTo(path, action.durationMs);
      }
      
    } else if (action instanceof TouchAction) {
      
      TouchAction ta = (TouchAction) action;
      if (ta.down) {
        // Offset from the current position; a hand at (100,200) with dx 50 presses at (150,200).
        Point pos = new Point(mCurrentPos);
        pos.offset(ta.dx, ta.dy);
        performDownMotionEvent(pos);
      } else {
        performUpMotionEvent();
      }
      // Note/hack: This does not count as a time consuming action. The up/down motion event has
      // already been propagated to the view hierarchy
      postNextAction(0);
      
    } else if (action instanceof CallbackAction) {
      
      CallbackAction ca = (CallbackAction) action;
      ca.callback.callback();
      // Note/hack: This does not count as a time consuming action
      postNextAction(0);
      
    } else {
      throw new RuntimeException("Unsupported action type");
    }
  }
  
  private void postNextAction(int delayMs) {
    mHandler.postDelayed(mRunDemoScript, delayMs);
  }

  /**
   * Adds a finger at p, given in overlay coordinates. It injects ACTION_DOWN for the first finger
   * or ACTION_POINTER_DOWN for later ones, with the new pointer at the last index.
   */
  private void performDownMotionEvent(Point p) {
    long now = SystemClock.uptimeMillis();
    
    int pointerCount = mPointerProperties.size() + 1;
    
    // Add a new pointer to the current set.
    PointerProperties pp = new PointerProperties();
    // The id comes from the count: the first finger is 1001, the second 1002. Fingers lift newest
    // first, so the ids still down are always 1001 up to the count.
    pp.id = pointerCount + 1000;
    pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
    mPointerProperties.add(pp);
    
    PointerCoords pc = new PointerCoords();
    pc.x = p.x + mTouchOffset[0];
    pc.y = p.y + mTouchOffset[1];
    mPointerCoords.add(pc);
    
    int action;
    // Example: a second finger has index 1, so the action is ACTION_POINTER_DOWN | (1 <<
    // ACTION_POINTER_INDEX_SHIFT).
    if (pointerCount == 1) {
      // DOWN
      action = MotionEvent.ACTION_DOWN;
      
      // Track (new) event start time
      mTouchEventStartTime = now;
    } else {
      // POINTER_DOWN | index<<ACTION_POINTER_INDEX_SHIFT
      action = MotionEvent.ACTION_POINTER_DOWN | ((pointerCount - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
      
      // Pan current position to use for a second finger and for next callers rel coordinates!
      mHeldFingerPositions.push(mCurrentPos);
      // mHandPos keeps the first finger's position, so the hand drawing stays there while relative
      // moves now go to this finger.
      mCurrentPos = p;
    }
    // Carries the gesture's down time and the injector device id, so this class's
    // dispatchTouchEvent passes it on to the views.
    MotionEvent me = MotionEvent.obtain(mTouchEventStartTime, now, action, pointerCount,
        mPointerProperties.toArray(new PointerProperties[0]), mPointerCoords.toArray(new PointerCoords[0]),
        0, 0, 1.0f, 1.0f, INPUT_DEVICE_DEMO_MODE_TOUCH_INJECTOR, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    // Perform down event on viewhierarchy
    dispatchTouchEvent(me);
    // Returns the pooled event once the views have handled it.
    me.recycle();
    
    // The finger count changed, so the drawing may switch between touch and multitouch.
    updateHandType();
  }
  
  /**
   * Lifts the newest finger, using ACTION_UP for the last one or ACTION_POINTER_UP with the last
   * index otherwise. It drops the finger from both lists only after dispatch, because the up event
   * must still list the lifting pointer.
   */
  private void performUpMotionEvent() {
    long now = SystemClock.uptimeMillis();
    
    int pointerCount = mPointerProperties.size();
    if (pointerCount == 0) {
      throw new RuntimeException("Cannot perform up event, no pointer is down");
    }
    
    int action;
    if (pointerCount == 1) {
      // UP
      action = MotionEvent.ACTION_UP;
    } else {
      // POINTER_UP | index<<ACTION_POINTER_INDEX_SHIFT
      action = MotionEvent.ACTION_POINTER_UP | ((pointerCount - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
      // Reset current position to the position prior to holding the 2nd finger
      mCurrentPos = mHeldFingerPositions.pop();
    }
    MotionEvent me = MotionEvent.obtain(mTouchEventStartTime, now, action, pointerCount,
        mPointerProperties.toArray(new PointerProperties[0]), mPointerCoords.toArray(new PointerCoords[0]),
        0, 0, 1.0f, 1.0f, INPUT_DEVICE_DEMO_MODE_TOUCH_INJECTOR, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    // Perform up event on viewhierarchy
    dispatchTouchEvent(me);
    me.recycle();
    
    // Stop tracking this finger
    mPointerProperties.removeLast();
    mPointerCoords.removeLast();
    
    updateHandType();
  }
  
  // Moves the most recently pressed pointer to the given position
  private void performTranslateMotionEvent(Point p) {
    long now = SystemClock.uptimeMillis();
    
    int pointerCount = mPointerProperties.size();
    if (pointerCount == 0) {
      throw new RuntimeException("Cannot perform translate event, no pointer is down");
    }
    
    // Only the newest pointer moves; earlier fingers keep their coordinates in the ACTION_MOVE
    // event.
    PointerCoords pc = mPointerCoords.getLast();
    pc.x = p.x + mTouchOffset[0];
    pc.y = p.y + mTouchOffset[1];
    
    MotionEvent me = MotionEvent.obtain(mTouchEventStartTime, now, MotionEvent.ACTION_MOVE, pointerCount,
        mPointerProperties.toArray(new PointerProperties[0]), mPointerCoords.toArray(new PointerCoords[0]),
        0, 0, 1.0f, 1.0f, INPUT_DEVICE_DEMO_MODE_TOUCH_INJECTOR, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    // Perform update event on viewhierarchy
    dispatchTouchEvent(me);
    me.recycle();
  }
  
  private int getTouchCount() {
    return mPointerProperties.size();
  }
  
  /**
   * Moves the hand view along p in 2 px segments. Each segment has its own TranslateAnimation
   * lasting duration/N and starting at its index times that step. For example, 300 ms over 5
   * segments gives 60 ms steps starting at 0, 60, 120, 180 and 240.
   */
  private void translateHandTo(Path p, int duration) {
    // This must run before mCurrentPos is advanced below, because segmentPath places the path from
    // the current position.
    Point[] chainSegments = segmentPath(p);
    
    // Build an animation of all the segments
    
    float durationStep = ((float)duration) / chainSegments.length;
    float curTime = 0.0f;
    AnimationSet as = new AnimationSet(true);
    as.setInterpolator(new LinearInterpolator());
    for (final Point point: chainSegments) {
      // Delta from the previous point, since mCurrentPos is advanced on every iteration.
      TranslateAnimation ta = new TranslateAnimation(0, point.x - mCurrentPos.x, 0, point.y - mCurrentPos.y);
      ta.setStartOffset(Math.round(curTime));
      ta.setDuration(Math.round(durationStep));
      // Only when a finger is down does the move reach the views, as one ACTION_MOVE at the end of
      // each segment.
      if (getTouchCount() > 0) {
        ta.setAnimationListener(new AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }
          
          @Override
          public void onAnimationRepeat(Animation animation) {
          }
          
          @Override
          public void onAnimationEnd(Animation animation) {
            // If the hand is a touch at the end of a translate, then feed one motion event
            // corresponding to its position!
            performTranslateMotionEvent(point);
          }
        });
      }
      as.addAnimation(ta);
      // Advances mCurrentPos, and with it mHandPos when they are aliased, while the animation is
      // being built. The stored position is therefore already the end point while the animation
      // plays, and positionHand lays the view out there at the end.
      mCurrentPos.set(point.x, point.y);
      curTime += durationStep;
    }
    as.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }
      
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      
      @Override
      public void onAnimationEnd(Animation animation) {
        // Reset animations, and force post layout at end
        animation.reset();
        mHandView.setAnimation(null);
        positionHand();
        
        postNextAction(INVALIDATE_DELAY_MS);
      }
    });
    mHandView.startAnimation(as);
  }
  
  /**
   * Moves only the newest finger. ValueAnimators serve as timers played one after another, and
   * each end injects an ACTION_MOVE; the hand view is not animated.
   */
  private void translateAdditionalFingerTo(Path p, int duration) {
    if (getTouchCount() == 0) {
      throw new RuntimeException("Cannot call translateAdditionalFingerTo unless at least 2 fingers are down");
    }
    
    Point[] chainSegments = segmentPath(p);
    // Truncates: 100 ms over 3 segments gives 33 ms each.
    final int durationStep = (int)(((float)duration) / chainSegments.length);
    
    LinkedList<Animator> animations = new LinkedList<Animator>();
    for (final Point point: chainSegments) {
      ValueAnimator va = new ValueAnimator();
      va.setDuration(durationStep);
      // The value is never read; only the timing and the end callback matter.
      va.setIntValues(0); // Dummy
      va.addListener(new AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
        @Override
        public void onAnimationEnd(Animator animation) {
          performTranslateMotionEvent(point);
        }
        @Override
        public void onAnimationCancel(Animator animation) {
        }
      });
      animations.add(va);
      // Updates the extra finger's Point, not mHandPos.
      mCurrentPos.set(point.x, point.y);
    }
    
    AnimatorSet as = new AnimatorSet();
    as.setInterpolator(new LinearInterpolator());
    as.playSequentially(animations);
    as.addListener(new AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }
      @Override
      public void onAnimationRepeat(Animator animation) {
      }
      @Override
      public void onAnimationEnd(Animator animation) {
        postNextAction(INVALIDATE_DELAY_MS);
      }
      @Override
      public void onAnimationCancel(Animator animation) {
      }
    });
    // Kept so stopDemo can strip its listeners and cancel it.
    mFingerAnimator = as;
    as.start();
  }
  
  /**
   * Shows or hides the hand. A zero duration sets the alpha and posts nothing, which executeDemo
   * and stopDemo rely on. Otherwise the hand fades and the next action is posted when the fade
   * ends.
   */
  private void setHandVisibility(boolean visible, int durationMs) {
    final float targetAlpha = visible ? 1.0f : 0.0f;
    
    if (durationMs == 0) {
      mHandView.setAlpha(targetAlpha);
    } else {
      // Fades from the current view alpha, read before it is forced to 1 below.
      AlphaAnimation aa = new AlphaAnimation(mHandView.getAlpha(), targetAlpha);
      aa.setDuration(durationMs);
      aa.setInterpolator(new LinearInterpolator());
      aa.setAnimationListener(new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
          // Clear the animation and keep the target alpha
          mHandView.setAnimation(null);
          mHandView.setAlpha(targetAlpha);
          
          postNextAction(INVALIDATE_DELAY_MS);
        }
      });
      // Make the view fully opaque so the animation alone controls the alpha
      mHandView.setAlpha(1f);
      mHandView.startAnimation(aa);
    }
  }
  
  /**
   * The drawable level is set only when the hand type actually changes.
   */
  private void updateHandType() {
    if (mHand.updateHandType(getTouchCount())) {
      mHandView.setImageLevel(mHand.getHandDrawableLevel());
    }
  }
  
  /**
   * Places the view so that the current type's focal point, mapped from drawable to view
   * coordinates by the image matrix, lands on mHandPos. Example: a mapped point of (30,12) with
   * the hand at (200,400) puts the view at (170,388).
   */
  private void positionHand() {
    float[] handFocalPoint = new float[] { mHand.getHandFocalX(), mHand.getHandFocalY() };
    mHandView.getImageMatrix().mapPoints(handFocalPoint);
    mHandView.setX(mHandPos.x - handFocalPoint[0]);
    mHandView.setY(mHandPos.y - handFocalPoint[1]);
  }
  
  /**
   * Splits p into points every 2 px along its length, shifted so the path starts at mCurrentPos.
   * Example: rLineTo(10,0) from (5,5) gives 5 points: (7,5), (9,5), (11,5), (13,5) and (15,5).
   */
  private Point[] segmentPath(Path p) {
    float[] absoluteOrigin = new float[2];
    float[] pos = new float[2];
    PathMeasure pm = new PathMeasure(p, false);
    
    // Split the drag into segments of length 2 px.
    int numSteps = (int) Math.ceil(pm.getLength() / 2.0f);
    Point[] points = new Point[numSteps];
    // Path start minus mCurrentPos is the shift that maps path coordinates to overlay positions.
    pm.getPosTan(0, absoluteOrigin, null);
    absoluteOrigin[0] -= mCurrentPos.x;
    absoluteOrigin[1] -= mCurrentPos.y;
    for (int i = 0; i < numSteps; ++i) {
      pm.getPosTan((i + 1) * 2, pos, null);
      points[i] = new Point(Math.round(pos[0] - absoluteOrigin[0]), Math.round(pos[1] - absoluteOrigin[1]));
    }
    
    return points;
  }
  
  /**
   * Tracks which hand drawing fits the finger count and multitouch mode, and where each drawing's
   * focal point lies in drawable pixels.
   */
  private static class Hand {
    public static final int HAND_INVALID = 0;
    public static final int HAND_TOUCH = 1;
    public static final int HAND_PINCH = 2;
    public static final int HAND_STRETCH = 3;
    
    private int mMultiTouchHandType;
    
    private int mCurHandType;
    private int[][] mHandFocalPoints;
    
    public Hand(Context context) {
      Resources res = context.getResources();
      
      // Rows are indexed by type constant; the HAND_INVALID row stays at 0,0.
      mHandFocalPoints = new int[4][2];
      mHandFocalPoints[HAND_TOUCH][0] = res.getDimensionPixelOffset(R.dimen.demoHandTouchFocalX);
      mHandFocalPoints[HAND_TOUCH][1] = res.getDimensionPixelOffset(R.dimen.demoHandTouchFocalY);
      mHandFocalPoints[HAND_PINCH][0] = res.getDimensionPixelOffset(R.dimen.demoHandPinchFocalX);
      mHandFocalPoints[HAND_PINCH][1] = res.getDimensionPixelOffset(R.dimen.demoHandPinchFocalY);
      mHandFocalPoints[HAND_STRETCH][0] = res.getDimensionPixelOffset(R.dimen.demoHandStretchFocalX);
      mHandFocalPoints[HAND_STRETCH][1] = res.getDimensionPixelOffset(R.dimen.demoHandStretchFocalY);
      
      reset();
    }
    
    /**
     * Each drawable sits on a single level equal to its type constant, so setImageLevel(type)
     * selects it.
     */
    public static LevelListDrawable getHandDrawable(Context context) {
      Resources res = context.getResources();
      LevelListDrawable handDrawable = new LevelListDrawable();
      handDrawable.addLevel(HAND_TOUCH, HAND_TOUCH, res.getDrawable(R.drawable.demo_hand_touch));
      handDrawable.addLevel(HAND_PINCH, HAND_PINCH, res.getDrawable(R.drawable.demo_hand_pinch));
      handDrawable.addLevel(HAND_STRETCH, HAND_STRETCH, res.getDrawable(R.drawable.demo_hand_stretch));
      return handDrawable;
    }
    
    public void reset() {
      // Reset mCurHandType at each start, so as to cause changing the drawable on first
      // updateHandType.
      mCurHandType = HAND_INVALID;
      
      // Pinch or stretch mode falls back to plain touch on every run.
      mMultiTouchHandType = HAND_TOUCH;
    }
    
    /**
     * Returns whether the type changed. Example: one finger gives TOUCH, two fingers in PINCH mode
     * give PINCH, and lifting back to one finger gives TOUCH again.
     */
    public boolean updateHandType(int numTouchPoints) {
      int ht = numTouchPoints >= 2 ? mMultiTouchHandType : HAND_TOUCH;
      if (ht != mCurHandType) {
        mCurHandType = ht;
        return true;
      }
      return false;
    }
    
    public void setMultiTouchHandType(int ht) {
      mMultiTouchHandType = ht;
    }
    
    public int getHandDrawableLevel() {
      return mCurHandType;
    }
    
    public int getHandFocalX() {
      return mHandFocalPoints[mCurHandType][0];
    }
    
    public int getHandFocalY() {
      return mHandFocalPoints[mCurHandType][1];
    }
  }
}
