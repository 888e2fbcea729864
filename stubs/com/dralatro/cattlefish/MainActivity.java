// Stand-in for the CattleFish game app's activity (package com.dralatro.cattlefish or com.dralatro.cattlefish.phone);
// it does what every game stand-in does (com.dralatro.stubs.GameApp).
package com.dralatro.cattlefish;

import com.dralatro.stubs.GameApp;

public class MainActivity extends GameApp {
}
