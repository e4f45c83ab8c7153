package com.quabevel.core.assistantai.agentv2.core.code;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;

/**
 * Runs a Lua script in a sandbox: only the base, string, table, math and bit32 libraries (no io,
 * os or Java access). A debug hook checks the time limit and the abort signal every
 * {@value #HOOK_INSTRUCTIONS} instructions. The script reads its inputs through the global
 * {@code ctx} table and returns its result.
 */
class LuaExecutor {

    private static final int HOOK_INSTRUCTIONS = 1000;
    private static final String ABORTED = "script aborted";
    private static final String TIMED_OUT = "script timed out";
    private static final String PERMISSION_DENIED = "permission denied";

    /**
     * The script's return value as Java: tables become lists or maps, numbers Long or Double; null
     * when nothing is returned or the run was aborted.
     */
    Object execute(String code, Map<String, Object> inputs, BooleanSupplier aborted, Predicate<String> ask,
                   int timeoutSeconds) {
        Globals globals = new Globals();
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new JseMathLib());
        LoadState.install(globals);
        LuaC.install(globals);
        // The hook is set through the debug library, which is then taken away from the script;
        // so are the ways to load code from files.
        globals.load(new DebugLib());
        LuaValue sethook = globals.get("debug").get("sethook");
        for (String hidden : List.of("debug", "package", "require", "dofile", "loadfile")) {
            globals.set(hidden, LuaValue.NIL);
        }
        globals.set("ctx", context(inputs, ask));

        LuaValue chunk;
        try {
            chunk = globals.load(code, "script");
        } catch (LuaError e) {
            throw new LuaSyntaxException(e.getMessage(), e);
        }

        long deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000L;
        LuaThread thread = new LuaThread(globals, chunk);
        // The hook stops the script with an Error, not a LuaError: a script's pcall catches
        // exceptions only, so it can't go on past the time limit or an abort.
        LuaValue hook = new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                if (aborted.getAsBoolean()) {
                    throw new Error(ABORTED);
                }
                if (System.nanoTime() > deadline) {
                    throw new Error(TIMED_OUT);
                }
                return NIL;
            }
        };
        sethook.invoke(LuaValue.varargsOf(new LuaValue[]{thread, hook, LuaValue.EMPTYSTRING,
                LuaValue.valueOf(HOOK_INSTRUCTIONS)}));

        Varargs result = thread.resume(LuaValue.NIL);
        if (!result.arg1().toboolean()) {
            String error = result.arg(2).tojstring();
            if (error.contains(ABORTED)) {
                return null;
            }
            if (error.contains(TIMED_OUT)) {
                throw new ExecutionTimeoutException("Script ran longer than %d s".formatted(timeoutSeconds));
            }
            if (error.contains(PERMISSION_DENIED)) {
                throw new SecurityException(error);
            }
            // A runtime error goes back to the model as the tool's error, without the Lua stack.
            throw new QuabevelRuntimeException("Lua error: " + error.lines().findFirst().orElse(error));
        }
        return toJava(result.arg(2));
    }

    private static LuaTable context(Map<String, Object> inputs, Predicate<String> ask) {
        LuaTable ctx = new LuaTable();
        ctx.set("get_string", input(inputs, v -> LuaValue.valueOf(String.valueOf(v))));
        ctx.set("get_long", input(inputs, v -> LuaValue.valueOf(v instanceof Number n ? n.longValue() : Long.parseLong(v.toString()))));
        ctx.set("get_double", input(inputs, v -> LuaValue.valueOf(v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString()))));
        ctx.set("get_rows", input(inputs, LuaExecutor::toLua));
        ctx.set("has", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue key) {
                return LuaValue.valueOf(inputs.get(key.checkjstring()) != null);
            }
        });
        ctx.set("request_permission", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue description) {
                if (!ask.test(description.checkjstring())) {
                    throw new LuaError(PERMISSION_DENIED + ": " + description.tojstring());
                }
                return TRUE;
            }
        });
        return ctx;
    }

    private static OneArgFunction input(Map<String, Object> inputs, java.util.function.Function<Object, LuaValue> convert) {
        return new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue key) {
                Object value = inputs.get(key.checkjstring());
                return value == null ? NIL : convert.apply(value);
            }
        };
    }

    private static LuaValue toLua(Object value) {
        return switch (value) {
            case null -> LuaValue.NIL;
            case Boolean b -> LuaValue.valueOf(b);
            case Integer i -> LuaValue.valueOf(i);
            case Long l -> LuaValue.valueOf(l);
            case Number n -> LuaValue.valueOf(n.doubleValue());
            case List<?> list -> {
                LuaTable table = new LuaTable();
                for (int i = 0; i < list.size(); i++) {
                    table.set(i + 1, toLua(list.get(i)));
                }
                yield table;
            }
            case Map<?, ?> map -> {
                LuaTable table = new LuaTable();
                map.forEach((k, v) -> table.set(String.valueOf(k), toLua(v)));
                yield table;
            }
            default -> LuaValue.valueOf(value.toString());
        };
    }

    private static Object toJava(LuaValue value) {
        if (value.isnil()) {
            return null;
        }
        if (value.isboolean()) {
            return value.toboolean();
        }
        if (value.type() == LuaValue.TNUMBER) {
            double d = value.todouble();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value.istable()) {
            LuaTable table = value.checktable();
            int length = table.length();
            if (length > 0 && length == table.keyCount()) {
                List<Object> list = new ArrayList<>();
                for (int i = 1; i <= length; i++) {
                    list.add(toJava(table.get(i)));
                }
                return list;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (LuaValue key : table.keys()) {
                map.put(key.tojstring(), toJava(table.get(key)));
            }
            return map;
        }
        return value.tojstring();
    }

}
