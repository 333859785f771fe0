package org.cocos2dx.cpp;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's own activity; PainterActivity adds the overlay's permission handling on top of it.
 */
public class AppActivity extends Cocos2dxActivity {
}
