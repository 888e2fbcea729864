/*
 * Describes launchable games as package and activity name pairs and can load a game's icon from
 * that game's own installed package. The icon lookup first resolves which installed variant to
 * use, either the base package or a '.phone' package, by querying the PackageManager. It then
 * opens that package's context and reads the drawable named icon_in_tutor. Any failure along this
 * path yields a null icon.
 */
package com.dralatro.tutor.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dralatro.utils.LogHelper;

import java.util.ArrayList;

public class GamePackage {
    private String mPackageName;
    private String mClassName;
    private static String TAG = GamePackage.class.getSimpleName();
    public GamePackage(String packageName, String className){
        mPackageName = packageName;
        mClassName = className;
    }

    public String getPackageName(){
        return mPackageName;
    }

    public String getClassName(){
        return mClassName;
    }

    /**
     * Builds a new list on each call, with four entries in a fixed order.
     */
    public static ArrayList<GamePackage> getAllGamesPackage(){
        ArrayList<GamePackage> gamesPackage = new ArrayList<GamePackage>();
        gamesPackage.add(new GamePackage("com.dralatro.angryradish","com.dralatro.angryradish.AngryRadishActivity"));
        gamesPackage.add(new GamePackage("com.dralatro.cattlefish","com.dralatro.cattlefish.MainActivity"));
        gamesPackage.add(new GamePackage("com.dralatro.sheeppkwolf","com.dralatro.sheeppkwolf.MainActivity"));
        gamesPackage.add(new GamePackage("com.dralatro.challenger","com.dralatro.challenger.MainActivity"));
        return gamesPackage;
    }
    public static Drawable getGameIconDrawable(Context context,GamePackage gamePackage){
        Drawable icon = null;
        // Any exception in the lookup below, including a package that is not found, is swallowed
        // and null is returned.
        String packName=getPackName(context ,gamePackage.getPackageName());
        LogHelper.i(TAG, "packName="+packName);
        try {
            // CONTEXT_IGNORE_SECURITY gives a context whose resources can be read from here; the
            // game must ship a drawable named icon_in_tutor.
            Context otherContext = context.createPackageContext(packName,Context.CONTEXT_IGNORE_SECURITY);
            int gameIconId = otherContext.getResources().
                    getIdentifier("icon_in_tutor", "drawable", otherContext.getPackageName());

            // getIdentifier returns 0 when the drawable is missing; that case is logged and leaves
            // icon null.
            if (gameIconId != 0) {
                icon = otherContext.getResources().getDrawable(gameIconId);
            }  else {
                Log.e(TAG,"getGameIconDrawable id="+gameIconId);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (Exception e){

        }
        return  icon;
    }

    /**
     * Only three base names are handled. For those, the base package wins over its '.phone'
     * variant when both are installed. Example: with only com.dralatro.cattlefish.phone installed,
     * that name is returned. Any other name, or neither variant installed, gives null.
     */
    public static String getPackName(Context context ,String packName) {
        if(packName.equals("com.dralatro.angryradish")) {
            if(checkPackage(context , packName)) {
                return packName;
            }else if(checkPackage(context , (packName + ".phone"))) {
                return (packName + ".phone");
            }
        }else if(packName.equals("com.dralatro.cattlefish")) {
            if(checkPackage(context , packName)) {
                return packName;
            }else if(checkPackage(context , (packName + ".phone"))) {
                return (packName + ".phone");
            }
        }else if(packName.equals("com.dralatro.sheeppkwolf")) {
            if(checkPackage(context , packName)) {
                return packName;
            }else if(checkPackage(context , (packName + ".phone"))) {
                return (packName + ".phone");
            }
        }
        return null;
    }

    public static boolean checkPackage(Context context ,String appPackageName) {
        if (appPackageName == null || "".equals(appPackageName)){
            return false;
        }

        try {
            // GET_UNINSTALLED_PACKAGES also matches apps uninstalled with their data kept; only
            // NameNotFoundException counts as absent.
            context.getPackageManager().getApplicationInfo(appPackageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
