/*
 * JAXB-mappable holder for the classes from one compilation, plus a SHA-512 hash of their source.
 * A caller stores the hash with setSourceCode and later calls checkSourceCode with new source to
 * learn whether the stored bytecode still matches. Both paths hash through the same getHashCode
 * overloads.
 */
package rallemex.common.javacompiler;

import rallemex.common.utils.CdStringUtils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "CompileCode")
public class CompiledCode {
	@XmlElement(name = "sourceCodeHash", required = true)
	private String                 sourceCodeHash;

	@XmlElement(name = "class", required = true)
	@Nullable
	private List<CompiledClass> classes;

	/**
	 * No-argument constructor for JAXB unmarshalling, which fills the fields directly because
	 * access is by field.
	 */
	CompiledCode() {
	}

	public CompiledCode(List<CompiledClass> classes) {
		this.classes = classes;
	}

	/**
	 * Builds a bracketed, comma-separated list; classes A and B give "[A,B]".
	 */
	public String getClassNames() {
		var sb = new StringBuilder();
		sb.append("[");
		for (var ii = 0; ii < classes.size(); ii++) {
			var clazz = classes.get(ii);
			if (ii > 0) {
				sb.append(",");
			}

			sb.append(clazz.getClassName());
		}
		sb.append("]");
		return sb.toString();
	}

	public void setSourceCode(List<SourceCode> compilationUnits) {
		sourceCodeHash = getHashCode(compilationUnits);
	}

	public void setSourceCode(String sourceCode) {
		sourceCodeHash = getHashCode(sourceCode);
	}

	@Nullable
	public List<CompiledClass> getClasses() {
		return classes;
	}

	/**
	 * Requires a hash set earlier, by setSourceCode or by unmarshalling, because it calls equals
	 * on sourceCodeHash.
	 */
	public boolean checkSourceCode(List<SourceCode> compilationUnits) {
		var newHashCode = getHashCode(compilationUnits);
		return sourceCodeHash.equals(newHashCode);
	}

	public boolean checkSourceCode(String newSourceCode) {
		var newHashCode = getHashCode(newSourceCode);
		return sourceCodeHash.equals(newHashCode);
	}


	private static String getHashCode(List<SourceCode> compilationUnits) {
		// Concatenate all source code to generate a hash code
		var sb = new StringBuilder();
		// Units are joined without a separator, so only their order and combined text affect the
		// hash.
		for (var compilationUnit : compilationUnits) {
			sb.append(compilationUnit.getCharContent(true));
		}

		return CdStringUtils.getSHA512Hash(sb.toString());
	}

	private static String getHashCode(String methodBody) {
		return CdStringUtils.getSHA512Hash(methodBody);
	}
}
