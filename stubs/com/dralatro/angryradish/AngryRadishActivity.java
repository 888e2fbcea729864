// Stand-in for the AngryRadish game app's activity (package com.dralatro.angryradish or com.dralatro.angryradish.phone);
// it does what every game stand-in does (com.dralatro.stubs.GameApp).
package com.dralatro.angryradish;

import com.dralatro.stubs.GameApp;

public class AngryRadishActivity extends GameApp {
}
