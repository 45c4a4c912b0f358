/*
 * A definition that exposes a string identifier through getUUID.
 */
package rallemex.iccube.builder.model.def;

@SuppressWarnings({
                      "PublicInnerClass",
                      "PublicJavaDocMethod",
                      "AbstractClassExtendsConcreteClass"
})
public interface IOlapBuilderUuidDef {
  String getUUID();
}
