// Stand-in for Iris's public API; the start's --iris switch reports a shader pack in use.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private static boolean shaderPackInUse;

    private IrisApi() {}

    public static IrisApi getInstance() { return INSTANCE; }

    public static void setShaderPackInUse(boolean inUse) { shaderPackInUse = inUse; }

    public boolean isShaderPackInUse() { return shaderPackInUse; }

    /**
     * Fixed false; Iris gives true in shadow passes.
     */
    public boolean isRenderingShadowPass() { return false; }
}
