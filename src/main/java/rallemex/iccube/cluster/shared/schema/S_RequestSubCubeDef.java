package rallemex.iccube.cluster.shared.schema;

/**
 * A facts sub-cube registered for the requests of one statement; it binds itself to its ref.
 */
public class S_RequestSubCubeDef {
    private final S_RequestSubCubeRef ref;
    private final S_FactSubCube subCube;

    public S_RequestSubCubeDef(S_RequestSubCubeRef ref, S_FactSubCube subCube) {
        this.ref = ref;
        // From here the ref resolves to this def; the sub-cube is assigned right after.
        this.ref.setReferenced(this);
        this.subCube = subCube;
    }

    public S_RequestSubCubeRef getRef() {
        return ref;
    }

    public S_FactSubCube getSubCube() {
        return subCube;
    }
}
