// Stand-in for the SheepPkWolf game app's activity (package com.dralatro.sheeppkwolf or com.dralatro.sheeppkwolf.phone);
// it does what every game stand-in does (com.dralatro.stubs.GameApp).
package com.dralatro.sheeppkwolf;

import com.dralatro.stubs.GameApp;

public class MainActivity extends GameApp {
}
