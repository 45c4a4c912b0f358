/*
 * Operation action: reports itself as an operation and writes its message under the operation key,
 * plus the author under the shared operationBy key only when it is non-blank.
 */
package rallemex.common.fs.revision;

import rallemex.common.utils.CdStringUtils;

import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class CdVFileRevActionOperation extends CdVFileRevAction {

    public CdVFileRevActionOperation(@Nullable String messageBy, String message) {
        super(messageBy, message);
    }

    @Override
    public boolean isOperation() {
        return true;
    }

    @Override
    public void setupProperties(Properties properties) {
        if (CdStringUtils.isNotNullAndNotBlank(this.messageBy)) {
            properties.put(CdVFileRev.OPERATION_BY, this.messageBy);
        }
        properties.put(CdVFileRev.OPERATION, this.message);
    }

}
