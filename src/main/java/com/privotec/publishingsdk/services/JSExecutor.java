/*
 * Runs JavaScript snippets with the Rhino engine and converts the result to a Java boolean or a
 * JSONObject. Each call enters a Context in interpreted mode, builds a new standard scope, runs
 * the code, and exits the Context in finally, so no script state carries over between calls. Any
 * failure is logged and turned into a default: false for booleans and null for JSON.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSExecutor implements InternalService {
    private final static String TAG = JSExecutor.class.getSimpleName();

    /**
     * jsCode is compiled as the source of one function, such as "function(a){return a>1;}", and
     * called with args and a new empty object as this.
     */
    public boolean execBool(String jsCode, Object[] args) {
        boolean res = false;
        Context context = Context.enter();
        // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
        // Android cannot load.
        context.setOptimizationLevel(-1);

        try {
            ScriptableObject scope = context.initStandardObjects();
            Scriptable _this = context.newObject(scope);
            Function jsFunction = context.compileFunction(scope, jsCode, "script", 1, null);
            Object jsResult = jsFunction.call(context, scope, _this, args);
            // convert to boolean:
            Object ret = Context.jsToJava(jsResult, Boolean.class);
            res = (boolean)ret;
        }
        catch (Exception e) {
            Log.e(TAG, "js code failed - " + e.getMessage());
        }
        finally {
            Context.exit();
        }
        return res;
    }

    /**
     * Compiles and calls the code the same way as execBool. Only a plain JS object result is
     * copied, top-level string keys only, so a returned array, number or undefined gives null.
     */
    public JSONObject execJSON(String jsCode, Object[] args) {
        JSONObject retVal = null;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            ScriptableObject scope = context.initStandardObjects();

            Scriptable _this = context.newObject(scope);

            Function jsFunction = context.compileFunction(scope, jsCode, "script", 1, null);
            Object res = jsFunction.call(context, scope, _this, args);
            if(res instanceof NativeObject) {
                retVal = new JSONObject();
                for(Object key : ((NativeObject) res).keySet()) {
                    if(key instanceof String) {
                        // Values are stored as Rhino returns them, so a nested object goes in as a
                        // Rhino object, not a JSONObject.
                        retVal.put((String)key, ((NativeObject) res).get(key));
                    }
                }
            }

        }
        catch (JSONException e) {
            // put rejects non-finite numbers such as NaN; the object built up to that key is still
            // returned.
            Log.e(TAG, "failed to parse json response - " + e.getMessage());
        }
        catch (Exception e) {
            Log.e(TAG, "js code failed - " + e.getMessage());
        }
        finally {
            Context.exit();
        }
        return retVal;
    }

    /**
     * Evaluates jsCode as a whole script first, so it may define several functions, then calls the
     * one named jsFunctionName with the global scope as this.
     */
    public JSONObject execJSON(String jsCode, String jsFunctionName, Object[] args) {
        JSONObject retVal = null;
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        try {
            ScriptableObject scope = context.initStandardObjects();
            context.evaluateString(scope, jsCode, "jsCode", 1, null);
            // If the name is not defined, the lookup does not return a Function and the cast
            // fails; that exception is logged and null is returned.
            Function jsFunction = (Function)scope.get(jsFunctionName, scope);

            Object res = jsFunction.call(context, scope, scope, args);

            if(res instanceof NativeObject) {
                retVal = new JSONObject();
                for(Object key : ((NativeObject) res).keySet()) {
                    if(key instanceof String) {
                        retVal.put((String)key, ((NativeObject) res).get(key));
                    }
                }
            }

        }
        catch (JSONException e) {
            Log.e(TAG, "failed to parse json response - " + e.getMessage());
        }
        catch (Exception e) {
            Log.e(TAG, "js code failed - " + e.getMessage());
        }
        finally {
            Context.exit();
        }
        return retVal;
    }
}
