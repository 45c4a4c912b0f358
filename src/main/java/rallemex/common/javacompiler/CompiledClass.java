package rallemex.common.javacompiler;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The byte code of one compiled class; JAXB writes the byte code in Base64.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CompiledClass {
	@XmlElement(name = "className", required = true)
	private String className;

	@XmlElement(name = "byteCode", required = true)
	private byte[] byteCode;

	/**
	 * Used by JAXB when reading; the fields are then filled by field access.
	 */
	CompiledClass() {
	}

	public CompiledClass(String className, byte[] byteCode) {
		this.className = className;
		this.byteCode = byteCode;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Returns the array itself, not a copy.
	 */
	public byte[] getByteCode() {
		return byteCode;
	}
}
