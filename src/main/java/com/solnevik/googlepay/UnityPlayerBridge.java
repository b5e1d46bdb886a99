/*
 * Delivers a string message to a named Unity game object's method by looking up the static
 * UnityPlayer.UnitySendMessage through reflection, so no compile-time reference to Unity classes
 * is needed; lookup and invocation failures are caught and printed.
 */
package com.solnevik.googlepay;

import com.solnevik.core.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityPlayerBridge {

    public static void sendMsg(String gameObjectName, String methodName, String info) {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // The receiver is null because UnitySendMessage is resolved as a static method.
            unitySendMessage.invoke(null, gameObjectName, methodName, info);
        } catch (ClassNotFoundException e) {
            // Without Unity present, the message is only logged, e.g. "Shop:OnPaid--ok".
            LogUtils.d("UnitySendMessage", gameObjectName + ":" + methodName + "--" + info);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
