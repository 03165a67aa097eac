/*
 * Reads cases from a JSON list tagged "splg-json" and builds one Falldaten per object, handing
 * each to a callback as soon as it is built. The single-case parse stops early by throwing a
 * private exception from its callback, and it keeps whatever was captured before any failure.
 * Missing, null or empty values become defaults through the two or helpers, so most string fields
 * end up non-null. Diagnoses, treatments and their operators are read from nested lists, and
 * elements that are not objects are skipped.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonValue;

public class SplgJsonParser {

	/**
	 * Used only as a control-flow signal to stop parsing after the first case; it is unchecked so
	 * the lambda can throw it.
	 */
	private static class FoundFalldatenException extends RuntimeException {}
	
	public static Falldaten parse(String inputString) {
		// A one-element array because a lambda can only assign through an effectively final
		// reference.
		Falldaten result[] = new Falldaten[] { null };
		FalldatenCallback callback = falldat -> {
			result[0] = falldat;
			throw new FoundFalldatenException();
		};
		try {
			// Any other exception is swallowed as well, so the result is the first case if one was
			// completed before the error, and null otherwise.
			parseAll(new StringReader(inputString), callback);
		} catch (FoundFalldatenException e) {
			//OK -- all fine -- we found the first object, that is all we want
		} catch (Exception e) {
			//hmm, lot's of stuff can go wrong
			//we just return the first object as a best-effort strategy
		}
		return result[0];
	}
	
	public static void parseAll(Reader input, FalldatenCallback callback) throws Exception {
		// The lambda runs once per parsed object, so the callback receives cases in input order.
		new JsonParser(input).withListid("splg-json").parse(object -> {
			
			Falldaten fall = new Falldaten();

			fall.burnr=		or(object.entries.get("burnr"), "");
			fall.plz=		or(object.entries.get("plz"), "");
			fall.standort=	or(object.entries.get("standort"), "");
			fall.wohnkanton=or(object.entries.get("wohnkanton"), "");	
			fall.standortkanton=or(object.entries.get("standortkanton"), "");
			fall.erhebungsjahr=or(object.entries.get("erhebungsjahr"), "");
			
			// Unlike the other fields this does not go through or, so an empty string reaches the
			// split and sets statistikfall to "" while the other two parts become "".
			String falltyp = object.entries.get("falltyp") == null ? null : object.entries.get("falltyp").asString().value;
			if(falltyp!=null && !falltyp.equals("-")) {
				// The limit of -1 keeps trailing empty fields, e.g. "A:B" gives statistikfall "A",
				// behandlungsart "B" and tarifsystem "".
				String[] falltypParts = falltyp.split(":", -1);
				fall.statistikfall=					falltypParts.length > 0 ? falltypParts[0] : "";
				fall.behandlungsart=				falltypParts.length > 1 ? falltypParts[1] : "";
				fall.tarifsystem=					falltypParts.length > 2 ? falltypParts[2] : "";
			}
			
			fall.fallid=	or(object.entries.get("fallid"), "");
			
			//Patientendaten
			fall.agey       =or(object.entries.get("agey"), "");
			fall.aged       =or(object.entries.get("aged"), "");
			fall.ssw        =or(object.entries.get("ssw"), "");
			fall.ggw        =or(object.entries.get("ggw"), "");
			fall.dmb        =or(object.entries.get("dmb"), "");
			fall.ave        =or(object.entries.get("ave"), "");
			fall.weg        =or(object.entries.get("weg"), "");
			fall.pccl       =or(object.entries.get("pccl"), "");
			fall.sn         =or(object.entries.get("sn"), "");
			
			//SKZ und Ableitungen
			fall.skz=or(object.entries.get("skz"), "");
			fall.drg=or(object.entries.get("drg"), "");
			fall.cw=or(object.entries.get("cw"), "");	
			fall.mdc=or(object.entries.get("mdc"), "");
			
			//Fallübersicht
			fall.ea       =or(object.entries.get("ea"), "");
			fall.ad       =or(object.entries.get("ad"), "");
			fall.ana      =or(object.entries.get("ana"), "");
			fall.ed       =or(object.entries.get("ed"), "");
			fall.mk       =or(object.entries.get("mk"), "");
			fall.ei       =or(object.entries.get("ei"), "");
			fall.gew      =or(object.entries.get("gew"), "");
			fall.hktr     =or(object.entries.get("hktr"), "");

			fall.pcg      =or(object.entries.get("pcg"), "");
			fall.rcg      =or(object.entries.get("rcg"), "");
			fall.ecwt     =or(object.entries.get("ecwt"), "");
			
			fall.freiwilligkeit=or(object.entries.get("freiwilligkeit"), "");
			fall.austritt =or(object.entries.get("austritt"), "");
			
			fall.zusatz     =or(object.entries.get("zusatz"), "");

			JsonValue diagnoses = object.entries.get("diagnosen");
			if(diagnoses != null && diagnoses.isList()) {
				for(JsonValue diagnoseValue : diagnoses.asList().elements) {
					if(!diagnoseValue.isObject()) continue;
					JsonObject d = diagnoseValue.asObject();
					FalldatenDiagnose diagnose = new FalldatenDiagnose();
					diagnose.code=or(d.entries.get("code"), "");
					diagnose.zusatz=or(d.entries.get("zusatz"), "");
					diagnose.seitigkeit=or(d.entries.get("seitigkeit"), "");
					try {
						// A missing rank defaults to "0", and a non-numeric one such as "x" also
						// falls back to 0 rather than rejecting the diagnosis.
						diagnose.rang=Integer.parseInt(or(d.entries.get("rang"), "0"));
					} catch(NumberFormatException e) {
						diagnose.rang = 0;
					}
					fall.diagnosen.add(diagnose);
				}
			}

			JsonValue behandlungen = object.entries.get("behandlungen");
			if(behandlungen != null && behandlungen.isList()) {
				for(JsonValue behandlungValue : behandlungen.asList().elements) {
					if(!behandlungValue.isObject()) continue;
					JsonObject b = behandlungValue.asObject();
					FalldatenBehandlung behandlung = new FalldatenBehandlung();
					behandlung.code=or(b.entries.get("code"), "");
					behandlung.seitigkeit=or(b.entries.get("seitigkeit"), "");
					behandlung.ambExt=or(b.entries.get("ambext"), "");
					behandlung.beginn=or(b.entries.get("beginn"), "");
					
					try {
						behandlung.rang=Integer.parseInt(or(b.entries.get("rang"), "0"));
					} catch(NumberFormatException e) {
						behandlung.rang = 0;
					}
					
					JsonValue operateureJson = b.entries.get("operateure");
					if(operateureJson !=  null && operateureJson.isList()) {
						if(behandlung.operateure == null) {
							behandlung.operateure = new ArrayList<FalldatenOperateur>();
						}
						for(JsonValue operateur : operateureJson.asList().elements) {
							if(!operateur.isObject()) continue;
							String operateurNummer = or(operateur.asObject().entries.get("gln"), "");
							if(operateurNummer != null ) {
								FalldatenOperateur fallOperateur = new FalldatenOperateur();
								fallOperateur.gln = operateurNummer;
								// The presence of the "rolle" key alone selects the legacy branch,
								// even when its value is null or empty; such values become "1"
								// through the second or.
								if(operateur.asObject().entries.get("rolle") != null) {
									// legacy
									String rolle = or(operateur.asObject().entries.get("rolle"), "");
									fallOperateur.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(or(rolle, "1"));
									fallOperateur.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(or(rolle, "1"));
								} else {
									// Function and approval both default to "1" when absent or
									// empty.
									fallOperateur.funktion = or(operateur.asObject().entries.get("funktion"), "1");
									fallOperateur.zulassung = or(operateur.asObject().entries.get("zulassung"), "1");
								}
								behandlung.operateure.add(fallOperateur);
							}
						}
					}
					
					fall.behandlungen.add(behandlung);
				}
			}

			callback.fall(fall);
		});
	}

	private static String or(JsonValue v, String d) {
		// A null or empty-string value yields the default; a number, boolean or nested value is
		// returned in its toString form, e.g. a JSON number for cw.
		if(v == null || v.isNull()) return d;
		if(v.isString() && v.asString().value.isEmpty()) return d;
		if(v.isString()) {
			return v.asString().value;
		}
		return v.toString();
	}

	private static String or(String s, String d) {
		// Treats null and the empty string alike, which lets a legacy role of "" map like "1".
		return (s == null || s.isEmpty() ? d : s);
	}

}
