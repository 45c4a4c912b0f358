/*
 * Maps numeric locale identifiers to named constants that each carry a language code and a country
 * or region code, and lets JAXB read and write the type as its integer value. The number in each
 * XmlEnumValue matches the position passed to the constructor. fromPosition turns a number back
 * into a constant by scanning the constants in declaration order, and CdLanguageIdentifierHelper
 * can veto the match it finds. getLanguageCode and getCountryCode expose the two codes, and
 * toString joins the constant name with its number. The main method is a standalone console
 * routine that uses none of the constants.
 */
package rallemex.common.locale;

import rallemex.common.lang.CdAbstractEnum;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Localize Language Identifier
 */
@XmlType
@XmlEnum(java.lang.Integer.class)
public enum CdLanguageIdentifier implements CdAbstractEnum {
	/**
	 * These first three constants carry their own name in both code fields instead of a real
	 * language and country code. Their codes should therefore not be passed on as locale subtags;
	 * only their positions 0, 1024 and 2048 distinguish them meaningfully.
	 */
	@XmlEnumValue("0") Neutral(0, "Neutral", "Neutral"),
	@XmlEnumValue("1024") UserDefault(1024, "UserDefault", "UserDefault"),
	@XmlEnumValue("2048") SystemDefault(2048, "SystemDefault", "SystemDefault"),
	/**
	 * Each XmlEnumValue string must equal the first constructor argument. JAXB reads the
	 * annotation for XML, while fromPosition and getPosition use the field, so changing one
	 * without the other makes the two views of the same constant disagree.
	 */
	@XmlEnumValue("1078") Afrikaans_SouthAfrica(1078, "af", "ZA"),
	@XmlEnumValue("1052") Albanian_Albania(1052, "sq", "AL"),
	@XmlEnumValue("1156") Alsatian_France(1156, "gsw", "FR"),
	@XmlEnumValue("1118") Amharic_Ethiopia(1118, "am", "ET"),
	@XmlEnumValue("5121") Arabic_Algeria(5121, "ar", "DZ"),
	@XmlEnumValue("15361") Arabic_Bahrain(15361, "ar", "BH"),
	@XmlEnumValue("3073") Arabic_Egypt(3073, "ar", "EG"),
	@XmlEnumValue("2049") Arabic_Iraq(2049, "ar", "IQ"),
	@XmlEnumValue("11265") Arabic_Jordan(11265, "ar", "JO"),
	@XmlEnumValue("13313") Arabic_Kuwait(13313, "ar", "KW"),
	@XmlEnumValue("12289") Arabic_Lebanon(12289, "ar", "LB"),
	@XmlEnumValue("4097") Arabic_Libya(4097, "ar", "LY"),
	@XmlEnumValue("6145") Arabic_Morocco(6145, "ar", "MA"),
	@XmlEnumValue("8193") Arabic_Oman(8193, "ar", "OM"),
	@XmlEnumValue("16385") Arabic_Qatar(16385, "ar", "QA"),
	@XmlEnumValue("1025") Arabic_SaudiArabia(1025, "ar", "SA"),
	@XmlEnumValue("10241") Arabic_Syria(10241, "ar", "SY"),
	@XmlEnumValue("7169") Arabic_Tunisia(7169, "ar", "TN"),
	@XmlEnumValue("14337") Arabic_UAE(14337, "ar", "AE"),
	@XmlEnumValue("9217") Arabic_Yemen(9217, "ar", "YE"),
	@XmlEnumValue("1067") Armenian_Armenia(1067, "hy", "AM"),
	@XmlEnumValue("1101") Assamese_India(1101, "as", "IN"),
	/**
	 * The Cyrillic and Latin variants share "az" and "AZ", as do several script or sort variants
	 * further down, such as Bosnian, Serbian, Uzbek, Mongolian and Spanish_Spain. Language and
	 * country codes alone cannot tell such pairs apart; only the position and the constant name
	 * do.
	 */
	@XmlEnumValue("2092") Azeri_AzerbaijanCyrillic(2092, "az", "AZ"),
	@XmlEnumValue("1068") Azeri_AzerbaijanLatin(1068, "az", "AZ"),
	@XmlEnumValue("1133") Bashkir_Russia(1133, "ba", "RU"),
	@XmlEnumValue("1069") Basque_Basque(1069, "eu", "ES"),
	@XmlEnumValue("1059") Belarusian_Belarus(1059, "be", "BY"),
	@XmlEnumValue("1093") Bengali_India(1093, "bn", "IN"),
	@XmlEnumValue("8218") Bosnian_BosniaandHerzegovinaCyrillic(8218, "bs", "BA"),
	@XmlEnumValue("5146") Bosnian_BosniaandHerzegovinaLatin(5146, "bs", "BA"),
	@XmlEnumValue("1150") Breton_France(1150, "br", "FR"),
	@XmlEnumValue("1026") Bulgarian_Bulgaria(1026, "bg", "BG"),
	@XmlEnumValue("1027") Catalan_Spain(1027, "ca", "ES"),
	/**
	 * The country field is not always a two-letter country: these two constants hold the script
	 * subtags "Hans" and "Hant", and English_Caribbean holds "029". Callers must not assume a
	 * fixed length or a letters-only format.
	 */
	@XmlEnumValue("4") Chinese_Simplified(4, "zh", "Hans"),
	@XmlEnumValue("31748") Chinese_Traditional(31748, "zh", "Hant"),
	@XmlEnumValue("2052") Chinese_PRC(2052, "zh", "CN"),
	@XmlEnumValue("4100") Chinese_Singapore(4100, "zh", "SG"),
	@XmlEnumValue("1028") Chinese_Taiwan(1028, "zh", "TW"),
	@XmlEnumValue("3076") Chinese_HongKong_SAR(3076, "zh", "HK"),
	@XmlEnumValue("5124") Chinese_Macao_SAR(5124, "zh", "MO"),
	@XmlEnumValue("1155") Corsican_France(1155, "co", "FR"),
	@XmlEnumValue("4122") Croatian_BosniaandHerzegovinaLatin(4122, "hr", "BA"),
	@XmlEnumValue("1050") Croatian_Croatia(1050, "hr", "HR"),
	@XmlEnumValue("1029") Czech_CzechRepublic(1029, "cs", "CZ"),
	@XmlEnumValue("1030") Danish_Denmark(1030, "da", "DK"),
	@XmlEnumValue("1164") Dari_Afghanistan(1164, "prs", "AF"),
	@XmlEnumValue("1125") Divehi_Maldives(1125, "dv", "MV"),
	@XmlEnumValue("2067") Dutch_Belgium(2067, "nl", "BE"),
	@XmlEnumValue("1043") Dutch_Netherlands(1043, "nl", "NL"),
	@XmlEnumValue("3081") English_Australia(3081, "en", "AU"),
	@XmlEnumValue("10249") English_Belize(10249, "en", "BZ"),
	@XmlEnumValue("4105") English_Canada(4105, "en", "CA"),
	@XmlEnumValue("9225") English_Caribbean(9225, "en", "029"),
	@XmlEnumValue("16393") English_India(16393, "en", "IN"),
	@XmlEnumValue("6153") English_Ireland(6153, "en", "IE"),
	@XmlEnumValue("8201") English_Jamaica(8201, "en", "JM"),
	@XmlEnumValue("17417") English_Malaysia(17417, "en", "MY"),
	@XmlEnumValue("5129") English_NewZealand(5129, "en", "NZ"),
	@XmlEnumValue("13321") English_Philippines(13321, "en", "PH"),
	@XmlEnumValue("18441") English_Singapore(18441, "en", "SG"),
	@XmlEnumValue("7177") English_SouthAfrica(7177, "en", "ZA"),
	@XmlEnumValue("11273") English_TrinidadandTobago(11273, "en", "TT"),
	@XmlEnumValue("2057") English_UnitedKingdom(2057, "en", "GB"),
	@XmlEnumValue("1033") English_UnitedStates(1033, "en", "US"),
	@XmlEnumValue("12297") English_Zimbabwe(12297, "en", "ZW"),
	@XmlEnumValue("1061") Estonian_Estonia(1061, "et", "EE"),
	@XmlEnumValue("1080") Faroese_FaroeIslands(1080, "fo", "FO"),
	@XmlEnumValue("1124") Filipino_Philippines(1124, "fil", "PH"),
	@XmlEnumValue("1035") Finnish_Finland(1035, "fi", "FI"),
	@XmlEnumValue("2060") French_Belgium(2060, "fr", "BE"),
	@XmlEnumValue("3084") French_Canada(3084, "fr", "CA"),
	@XmlEnumValue("1036") French_France(1036, "fr", "FR"),
	@XmlEnumValue("5132") French_Luxembourg(5132, "fr", "LU"),
	@XmlEnumValue("6156") French_Monaco(6156, "fr", "MC"),
	@XmlEnumValue("4108") French_Switzerland(4108, "fr", "CH"),
	@XmlEnumValue("1122") Frisian_Netherlands(1122, "fy", "NL"),
	@XmlEnumValue("1110") Galician_Spain(1110, "gl", "ES"),
	@XmlEnumValue("1079") Georgian_Georgia(1079, "ka", "GE"),
	@XmlEnumValue("3079") German_Austria(3079, "de", "AT"),
	@XmlEnumValue("1031") German_Germany(1031, "de", "DE"),
	@XmlEnumValue("5127") German_Liechtenstein(5127, "de", "LI"),
	@XmlEnumValue("4103") German_Luxembourg(4103, "de", "LU"),
	@XmlEnumValue("2055") German_Switzerland(2055, "de", "CH"),
	@XmlEnumValue("1032") Greek_Greece(1032, "el", "GR"),
	@XmlEnumValue("1135") Greenlandic_Greenland(1135, "kl", "GL"),
	@XmlEnumValue("1095") Gujarati_India(1095, "gu", "IN"),
	@XmlEnumValue("1128") Hausa_Nigeria(1128, "ha", "NG"),
	@XmlEnumValue("1037") Hebrew_Israel(1037, "he", "IL"),
	@XmlEnumValue("1081") Hindi_India(1081, "hi", "IN"),
	@XmlEnumValue("1038") Hungarian_Hungary(1038, "hu", "HU"),
	@XmlEnumValue("1039") Icelandic_Iceland(1039, "is", "IS"),
	@XmlEnumValue("1136") Igbo_Nigeria(1136, "ig", "NG"),
	@XmlEnumValue("1057") Indonesian_Indonesia(1057, "id", "ID"),
	@XmlEnumValue("2141") Inuktitut_Canada(2141, "iu", "CA"),
	@XmlEnumValue("1117") Inuktitut_Canada_Ex(1117, "iu", "CA"),
	@XmlEnumValue("2108") Irish_Ireland(2108, "ga", "IE"),
	@XmlEnumValue("1076") isiXhosa_SouthAfrica(1076, "xh", "ZA"),
	@XmlEnumValue("1077") isiZulu_SouthAfrica(1077, "zu", "ZA"),
	@XmlEnumValue("1040") Italian_Italy(1040, "it", "IT"),
	@XmlEnumValue("2064") Italian_Switzerland(2064, "it", "CH"),
	@XmlEnumValue("1041") Japanese_Japan(1041, "ja", "JP"),
	@XmlEnumValue("1099") Kannada_India(1099, "kn", "IN"),
	@XmlEnumValue("1087") Kazakh_Kazakhstan(1087, "kk", "KZ"),
	@XmlEnumValue("1107") Khmer_Cambodia(1107, "kh", "KH"),
	@XmlEnumValue("1158") Kiche_Guatemala(1158, "qut", "GT"),
	@XmlEnumValue("1159") Kinyarwanda_Rwanda(1159, "rw", "RW"),
	@XmlEnumValue("1111") Konkani_India(1111, "kok", "IN"),
	@XmlEnumValue("1042") Korean_Korea(1042, "ko", "KR"),
	@XmlEnumValue("1088") Kyrgyz_Kyrgyzstan(1088, "ky", "KG"),
	@XmlEnumValue("1108") Lao_LaoPDR(1108, "lo", "LA"),
	@XmlEnumValue("1062") Latvian_Latvia(1062, "lv", "LV"),
	@XmlEnumValue("1063") Lithuanian_Lithuanian(1063, "lt", "LT"),
	@XmlEnumValue("2094") LowerSorbian_Germany(2094, "dsb", "DE"),
	@XmlEnumValue("1134") Luxembourgish_Luxembourg(1134, "lb", "LU"),
	@XmlEnumValue("1071") Macedonian_MacedoniaFYROM(1071, "mk", "MK"),
	@XmlEnumValue("2110") Malay_BruneiDarassalam(2110, "ms", "BN"),
	@XmlEnumValue("1086") Malay_Malaysia(1086, "ms", "MY"),
	@XmlEnumValue("1100") Malayalam_India(1100, "ml", "IN"),
	@XmlEnumValue("1082") Maltese_Malta(1082, "mt", "MT"),
	@XmlEnumValue("1153") Maori_NewZealand(1153, "mi", "NZ"),
	@XmlEnumValue("1146") Mapudungun_Chile(1146, "arn", "CL"),
	@XmlEnumValue("1102") Marathi_India(1102, "mr", "IN"),
	@XmlEnumValue("1148") Mohawk_Canada(1148, "moh", "CA"),
	@XmlEnumValue("1104") Mongolian_MongoliaCyrillic(1104, "mn", "MN"),
	@XmlEnumValue("2128") Mongolian_MongoliaMong(2128, "mn", "MN"),
	@XmlEnumValue("1121") Nepali_Nepal(1121, "ne", "NP"),
	/**
	 * This constant repeats position 1121 from Nepali_Nepal on the line above. fromPosition stops
	 * at the first constant it finds, so fromPosition(1121) never returns Nepali_India; the
	 * constant is reachable only by name.
	 */
	@XmlEnumValue("1121") Nepali_India(1121, "ne", "IN"),
	/**
	 * The identifier contains the non-ASCII letter å, so the source file must be compiled with an
	 * encoding that reads it correctly.
	 */
	@XmlEnumValue("1044") Norwegian_BokmålNorway(1044, "no", "NO"),
	@XmlEnumValue("2068") Norwegian_NynorskNorway(2068, "no", "NO"),
	@XmlEnumValue("1154") Occitan_France(1154, "oc", "FR"),
	@XmlEnumValue("1096") Oriya_India(1096, "or", "IN"),
	@XmlEnumValue("1123") Pashto_Afghanistan(1123, "ps", "AF"),
	@XmlEnumValue("1065") Persian_Iran(1065, "fa", "IR"),
	@XmlEnumValue("1045") Polish_Poland(1045, "pl", "PL"),
	@XmlEnumValue("1046") Portuguese_Brazil(1046, "pt", "BR"),
	@XmlEnumValue("2070") Portuguese_Portugal(2070, "pt", "PT"),
	@XmlEnumValue("1094") Punjabi_India(1094, "pa", "IN"),
	@XmlEnumValue("1131") Quechua_Bolivia(1131, "quz", "BO"),
	@XmlEnumValue("2155") Quechua_Ecuador(2155, "quz", "EC"),
	@XmlEnumValue("3179") Quechua_Peru(3179, "quz", "PE"),
	@XmlEnumValue("1048") Romanian_Romania(1048, "ro", "RO"),
	@XmlEnumValue("1047") Romansh_Switzerland(1047, "rm", "CH"),
	@XmlEnumValue("1049") Russian_Russia(1049, "ru", "RU"),
	@XmlEnumValue("9275") Sami_InariFinland(9275, "smn", "FI"),
	@XmlEnumValue("4155") Sami_LuleNorway(4155, "smj", "NO"),
	@XmlEnumValue("5179") Sami_LuleSweden(5179, "smj", "SE"),
	@XmlEnumValue("3131") Sami_NorthernFinland(3131, "se", "FI"),
	@XmlEnumValue("1083") Sami_NorthernNorway(1083, "se", "NO"),
	@XmlEnumValue("2107") Sami_NorthernSweden(2107, "se", "SE"),
	@XmlEnumValue("8251") Sami_SkoltFinland(8251, "sms", "FI"),
	@XmlEnumValue("6203") Sami_SouthernNorway(6203, "sma", "NO"),
	@XmlEnumValue("7227") Sami_SouthernSweden(7227, "sma", "SE"),
	@XmlEnumValue("1103") Sanskrit_India(1103, "sa", "IN"),
	@XmlEnumValue("7194") Serbian_BosniaandHerzegovinaCyrillic(7194, "sr", "BA"),
	@XmlEnumValue("6170") Serbian_BosniaandHerzegovinaLatin(6170, "sr", "BA"),
	/**
	 * This constant shares 6170 with Serbian_BosniaandHerzegovinaLatin, which is declared first.
	 * fromPosition(6170) therefore never returns Serbian_Croatia.
	 */
	@XmlEnumValue("6170") Serbian_Croatia(6170, "sr", "HR"),
	@XmlEnumValue("3098") Serbian_SerbiaandMontenegroFormerCyrillic(3098, "sr", "CS"),
	@XmlEnumValue("2074") Serbian_SerbiaandMontenegroFormerLatin(2074, "sr", "CS"),
	@XmlEnumValue("1132") SesothosaLeboa_SouthAfrica(1132, "nso", "ZA"),
	@XmlEnumValue("1074") Setswana_SouthAfrica(1074, "tn", "ZA"),
	@XmlEnumValue("1115") Sinhala_SriLanka(1115, "si", "LK"),
	@XmlEnumValue("1051") Slovak_Slovakia(1051, "sk", "SK"),
	@XmlEnumValue("1060") Slovenian_Slovenia(1060, "sl", "SI"),
	@XmlEnumValue("11274") Spanish_Argentina(11274, "es", "AR"),
	@XmlEnumValue("16394") Spanish_Bolivia(16394, "es", "BO"),
	@XmlEnumValue("13322") Spanish_Chile(13322, "es", "CL"),
	@XmlEnumValue("9226") Spanish_Colombia(9226, "es", "CO"),
	@XmlEnumValue("5130") Spanish_CostaRica(5130, "es", "CR"),
	@XmlEnumValue("7178") Spanish_DominicanRepublic(7178, "es", "DO"),
	@XmlEnumValue("12298") Spanish_Ecuador(12298, "es", "EC"),
	@XmlEnumValue("17418") Spanish_ElSalvador(17418, "es", "SV"),
	@XmlEnumValue("4106") Spanish_Guatemala(4106, "es", "GT"),
	@XmlEnumValue("18442") Spanish_Honduras(18442, "es", "HN"),
	@XmlEnumValue("2058") Spanish_Mexico(2058, "es", "MX"),
	@XmlEnumValue("19466") Spanish_Nicaragua(19466, "es", "NI"),
	@XmlEnumValue("6154") Spanish_Panama(6154, "es", "PA"),
	@XmlEnumValue("15370") Spanish_Paraguay(15370, "es", "PY"),
	@XmlEnumValue("10250") Spanish_Peru(10250, "es", "PE"),
	@XmlEnumValue("20490") Spanish_PuertoRico(20490, "es", "PR"),
	@XmlEnumValue("3082") Spanish_SpainModernSort(3082, "es", "ES"),
	@XmlEnumValue("1034") Spanish_SpainTraditionalSort(1034, "es", "ES"),
	@XmlEnumValue("21514") Spanish_UnitedStates(21514, "es", "US"),
	@XmlEnumValue("14346") Spanish_Uruguay(14346, "es", "UY"),
	@XmlEnumValue("8202") Spanish_Venezuela(8202, "es", "VE"),
	@XmlEnumValue("1089") Swahili_Kenya(1089, "sw", "KE"),
	@XmlEnumValue("2077") Swedish_Finland(2077, "sv", "FI"),
	@XmlEnumValue("1053") Swedish_Sweden(1053, "sv", "SE"),
	@XmlEnumValue("1114") Syriac_Syria(1114, "syr", "SY"),
	@XmlEnumValue("1064") Tajik_TajikistanCyrillic(1064, "tg", "TJ"),
	@XmlEnumValue("2143") Tamazight_AlgeriaLatin(2143, "tzm", "DZ"),
	@XmlEnumValue("1097") Tamil_India(1097, "ta", "IN"),
	@XmlEnumValue("1092") Tatar_Russia(1092, "tt", "RU"),
	@XmlEnumValue("1098") Telugu_India(1098, "te", "IN"),
	@XmlEnumValue("1054") Thai_Thailand(1054, "th", "TH"),
	@XmlEnumValue("1105") Tibetan_PRC(1105, "bo", "CN"),
	@XmlEnumValue("1055") Turkish_Turkey(1055, "tr", "TR"),
	@XmlEnumValue("1090") Turkmen_Turkmenistan(1090, "tk", "TM"),
	@XmlEnumValue("1058") Ukrainian_Ukraine(1058, "uk", "UA"),
	@XmlEnumValue("1070") UpperSorbian_Germany(1070, "hsb", "DE"),
	@XmlEnumValue("2080") Urdu_Pakistan(2080, "ur", "PK"),
	@XmlEnumValue("1152") Uyghur_PRC(1152, "ug", "CN"),
	@XmlEnumValue("2115") Uzbek_UzbekistanCyrillic(2115, "uz", "UZ"),
	@XmlEnumValue("1091") Uzbek_UzbekistanLatin(1091, "uz", "UZ"),
	@XmlEnumValue("1066") Vietnamese_Vietnam(1066, "vi", "VN"),
	@XmlEnumValue("1106") Welsh_UnitedKingdom(1106, "cy", "GB"),
	@XmlEnumValue("1160") Wolof_Senegal(1160, "wo", "SN"),
	@XmlEnumValue("1157") Yakut_Russia(1157, "sah", "RU"),
	@XmlEnumValue("1144") Yi_PRC(1144, "ii", "CN"),
	@XmlEnumValue("1130") Yoruba_Nigeria(1130, "yo", "NG");

	/**
	 * Numeric identifier, also used as the XML value. It is not unique across constants, because
	 * 1121 and 6170 each occur twice. Any map keyed by it must decide which duplicate wins.
	 */
	private final int position;
	/**
	 * Holds two or three lower-case letters for every constant after the first three, for example
	 * "en", "gsw" or "fil".
	 */
	private final String languageCode;
	/**
	 * Mostly two upper-case letters, with the exceptions noted at Chinese_Simplified and the first
	 * three constants.
	 */
	private final String countryCode;

	/**
	 * Runs once per constant during class initialisation. It stores the three values unchanged,
	 * without checks, so their consistency rests entirely on the constant list above.
	 */
	CdLanguageIdentifier(final int position, final String languageCode, final String countryCode) {
		this.position = position;
		this.languageCode = languageCode;
		this.countryCode = countryCode;
	}

	/**
	 * Returns the first constant whose position equals the argument, or null when none matches or
	 * the helper rejects the match; callers must check for null. For example, fromPosition(1033)
	 * returns English_UnitedStates, while fromPosition(1) returns null because no constant uses 1.
	 */
	@Nullable
	public static CdLanguageIdentifier fromPosition(final int position) {
		// getEnumConstants yields the constants in declaration order. That order is what makes the
		// earlier of two duplicate positions the one that is found.
		final CdLanguageIdentifier[] enumValues = CdLanguageIdentifier.class.getEnumConstants();

		for (final CdLanguageIdentifier enumValue : enumValues) {
			if (enumValue.getPosition() == position) {
				// If the helper rejects the first match, the method returns null at once. It does
				// not look on for a later constant with the same number, so for 1121 a rejected
				// Nepali_Nepal gives null even though Nepali_India exists.
				if (CdLanguageIdentifierHelper.isInvalid(enumValue)) {
					return null;
				} else {
					return enumValue;
				}
			}
		}

		// Reached when no constant has the number, for instance for any negative argument, since
		// every position here is zero or greater.
		return null;
	}

	/**
	 * Implements the CdAbstractEnum accessor and returns the same integer that the XmlEnumValue
	 * annotation uses for XML.
	 */
	@Override
	public int getPosition() {
		return this.position;
	}

	public String getLanguageCode() {
		return this.languageCode;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	@Override
	public String toString() {
		// Produces text such as "English_UnitedStates (1033)". It uses the constant name rather
		// than the codes, so the two Nepali constants still print differently despite sharing
		// 1121.
		return name() + " (" + this.position + ")";
	}

	/**
	 * Prints the display name of every available locale as rendered in every available locale, and
	 * uses no constant of this enum. With N available locales it writes N×N name lines plus N
	 * blank lines, so the output grows quadratically with the JDK's locale list.
	 */
	public static void main(final String[] args) {
		final Locale[] locales = Locale.getAvailableLocales();

		for (final Locale current : locales) {
			for (final Locale test : locales) {
				// The outer locale chooses the language the name is written in, and the inner
				// locale is the one being named. Each name goes on its own line followed by a
				// trailing space.
				System.out.println(test.getDisplayName(current) + " ");
			}
			// The blank line closes the block for one display language before the next outer
			// locale starts.
			System.out.println();
		}
	}
}
