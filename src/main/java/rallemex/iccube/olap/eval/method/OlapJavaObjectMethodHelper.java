/*
 * Evaluates a member access on a runtime object through Java reflection. The node set as current
 * object is executed and unwrapped to a plain Java object when its value is a wrapped entity. A
 * field is then read, or a method with or without arguments is looked up on that object's runtime
 * class and invoked. setCurrentObject must be called before any execute method, since each one
 * dereferences the stored node. When the object evaluates to MDX null, all three variants return
 * the null entity without any reflection.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapWrappedEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class OlapJavaObjectMethodHelper extends OlapJavaMethodHelper {
    /**
     * Node that yields the receiver object; it is set after construction and also reported to node
     * traversal.
     */
    private GFNode currentObject;

    public OlapJavaObjectMethodHelper(OlapMethodCallInstr instr, boolean isField) {
        super(instr, isField);
    }

    @Override
    public void setCurrentObject(GFNode currentObject) {
        this.currentObject = currentObject;
    }

    @Override
    protected String getCallNotation() {
        return "->";
    }

    @Nullable
    private Object executeCurrentObject(GFContext context, GFTupleEvaluator cache) {
        OlapEntity entity = currentObject.execute(context, cache);
        if (entity.isToValueApplicable(context, cache)) {
            OlapScalarEntity scalarEntity = entity.toValue(context, cache);
            if (scalarEntity instanceof OlapWrappedEntity) {
                Object underlying = scalarEntity.asValue();
                return underlying;
            }
            entity = scalarEntity;
        }
        // Checked after the scalar conversion, so a scalar that is MDX null also maps to Java
        // null.
        if (entity.isMdxNull()) {
            return null;
        }
        return entity;
    }

    @Override
    protected Object doExecuteForField(GFContext context, GFTupleEvaluator cache) throws NoSuchFieldException, IllegalAccessException {
        var thisObject = executeCurrentObject(context, cache);
        if (thisObject == null) {
            return OlapNullEntity.INSTANCE;
        }
        // The lookup is keyed on the receiver's runtime class, not on any declared type.
        Class clazz = thisObject.getClass();
        var methodName = getMethodName();
        Field field = lookupJavaField(clazz, methodName);
        var result = field.get(thisObject);
        return result;
    }

    @Override
    protected Object doExecuteForNoArgMethod(GFContext context, GFTupleEvaluator cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        var thisObject = executeCurrentObject(context, cache);
        if (thisObject == null) {
            return OlapNullEntity.INSTANCE;
        }
        Class clazz = thisObject.getClass();
        var methodName = getMethodName();
        OlapJavaMethod method = lookupJavaMethod(clazz, methodName);
        var result = method.invoke(thisObject);
        return result;
    }

    @Override
    protected Object doExecuteForMethod(GFContext context, GFTupleEvaluator cache) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        var thisObject = executeCurrentObject(context, cache);
        if (thisObject == null) {
            return OlapNullEntity.INSTANCE;
        }
        Class clazz = thisObject.getClass();
        var methodName = getMethodName();
        // Arguments are evaluated before the lookup because the overload is chosen from the
        // evaluated values. They are then converted to Java values that fit the chosen method.
        var scalarEntityParams = OlapMethodCallInstr.executeArgs(context, cache, gfArgs);
        OlapJavaMethod method = lookupJavaMethod(clazz, methodName, scalarEntityParams);
        Object[] jParams = convertScalarEntityParamsToJavaNativeValues(location, method, scalarEntityParams);
        var result = method.invoke(thisObject, jParams);
        return result;
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer, boolean recursive) {
        super.forEachNode(consumer, recursive);
        // The receiver node is visited only when set. Recursive mode walks its subtree; otherwise
        // only the node itself is passed to the consumer.
        if (currentObject != null) {
            if (recursive) {
                currentObject.forEachNode(consumer);
            } else {
                consumer.accept(currentObject);
            }
        }
    }
}
