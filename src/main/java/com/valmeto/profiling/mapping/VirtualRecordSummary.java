/*
 * Builds a snapshot of one profileable record: its identity string, source and connection details,
 * a relational flag, one field summary per profileable field paired with its data-access element,
 * and key summaries whose fields all resolve to those field summaries. The constructor builds
 * field summaries before keys, because each KeySummary looks its fields up by name in the
 * enclosing record's field list. Keys that name a field with no summary are left out, and
 * createAndStoreKey adds further keys later, skipping invalid ones and any whose field set is
 * already stored.
 */
package com.valmeto.profiling.mapping;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.Type;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class contains the summary of profileable record. It is used for
 * transferring profileable record related information and also used in hash map
 * to make sure that duplicate information is not saved.
 * 
 */
public class VirtualRecordSummary {
	private String profileableRecordId;
	private String recordName;
	private String sourceId;
	private String sourceName;
	private String connectionName;
	private String sourceType;
	private boolean isRelational;

	private List<FieldSummary> fieldSymmaries;
	private List<KeySummary> keySummaries;

	public VirtualRecordSummary(ProfileableRecord profileableRecord) {

		IMFRuntime imfRuntime = IMFRuntime.getInstance();
		// The record id is the string form of the record's IMF object identity.
		profileableRecordId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(profileableRecord).getIdentity());
		recordName = profileableRecord.getName();
		sourceId = ProfileCommonUtility.getDatasourceIdentity(profileableRecord);
		sourceName = ProfileCommonUtility.getSourceName(profileableRecord);
		connectionName = MappingGenUtil.getConnectionName(profileableRecord);
		sourceType = MappingGenUtil.getDSCanonicalName(profileableRecord);
		// Relational only when there are no derived field sets and the connection is relational.
		isRelational = ((profileableRecord.getSourceSpec().getDerivedFieldSets().size() == 0) &&
				ProfileCommonUtility.isRelationalConnection(profileableRecord)) ? true : false;
		// Both lists are presized from the record's field and key counts.
		this.fieldSymmaries = new ArrayList<FieldSummary>(
				profileableRecord.getProfileableFields().size());
		this.keySummaries = new ArrayList<KeySummary>(profileableRecord
				.getKeys().size());

		// Field summaries follow this map's iteration order; the key loop below must run after
		// this loop so name lookups can find every field.
		Map<ProfileableField, StructuralFeature> fieldToElement = MappingGenUtil
				.buildProfileableFieldToDataAccessElementMap(profileableRecord);
		// Create field summary...
		for (Map.Entry<ProfileableField, StructuralFeature> entry : fieldToElement
				.entrySet()) {

			fieldSymmaries.add(new FieldSummary(entry.getKey(), entry
					.getValue()));
		}

		// Create key information.
		for (Key key : profileableRecord.getKeys()) {
			KeySummary keySummary = new KeySummary(key);
			// We do not include key if it is not mappable with field set.
			if (keySummary.isValid) {
				// Only keys whose every field resolved to a field summary reach this line.
				keySummaries.add(keySummary);
			}
		}

		// Clear extra memory...
		fieldToElement.clear();
	}

	public String getProfileableRecordID() {
		return profileableRecordId;
	}

	public String getRecordName() {
		return recordName;
	}

	public String getSourceID() {
		return sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public List<FieldSummary> getFieldSymmaries() {
		return fieldSymmaries;
	}

	public List<VirtualRecordSummary.KeySummary> getKeySummaries() {
		return keySummaries;
	}
	
	public boolean isRelational() {
		return isRelational;
	}

	/**
	 * The key is stored only if every name matches a field summary and no stored key has the same
	 * field set; for example, a key on [A, B] is skipped when a key on [B, A] already exists,
	 * whatever its name or type.
	 */
	public void createAndStoreKey(String keyName, Type keyType,
			List<String> keyFieldNames) {
		KeySummary keyFieldSummary = new KeySummary(keyName, keyType,
				keyFieldNames);
		if (keyFieldSummary.isValid && !this.keySummaries.contains(keyFieldSummary)) {
			this.keySummaries.add(keyFieldSummary);
		}
	}

	/**
	 * Inner class, so getRecordSummary returns the enclosing VirtualRecordSummary; name comes from
	 * the profileable field and mangledName from the matching data-access element.
	 */
	public class FieldSummary {
		private String name;
		private String mangledName;
		private DataType type;
		private int precision;
		private int scale;
		private boolean isVerbose;
		private boolean isVirtual;
		private boolean isProfilable;

		public FieldSummary(ProfileableField profileableField,
				StructuralFeature structuralFeature) {
			this.name = profileableField.getName();
			this.mangledName = structuralFeature.getName();
			// The element's type is cast to DataType, so any other type kind throws
			// ClassCastException here.
			this.type = (DataType) structuralFeature.getType();
			this.precision = structuralFeature.getPrecision();
			this.scale = structuralFeature.getScale();
			// Verbose starts false and changes only through setVerbose.
			this.isVerbose = false;
			this.isProfilable = profileableField.isProfileable();
			this.isVirtual = profileableField.isVirtual();
		}

		public String getName() {
			return name;
		}

		public String getMangledName() {
			return mangledName;
		}

		public DataType getType() {
			return type;
		}

		public int getPrecision() {
			return precision;
		}

		public int getScale() {
			return scale;
		}
		
		public VirtualRecordSummary getRecordSummary() {
			return VirtualRecordSummary.this;
		}
		
		public void setVerbose(boolean isVerbose) {
			this.isVerbose = isVerbose;
		}
		
		public boolean isVerbose() {
			return this.isVerbose;
		}

		public boolean isVirtual() {
			return isVirtual;
		}

		public boolean isProfilable() {
			return isProfilable;
		}

	}
	
	/**
	 * This is used to create POJO for key and value combination.
	 */
	public class KeySummary {
		private String name;
		private Type type;
		private List<FieldSummary> keyFieldSymmaries;
		private boolean isValid;
		private int hashCode;
		
		/**
		 * Resolves each key field by name; the first unresolved field marks the key invalid, drops
		 * its field list and stops.
		 */
		private KeySummary(Key key) {
			this.isValid = true;
			this.hashCode = 0;
			this.name = key.getName();
			this.type = key.getType();
			this.keyFieldSymmaries = new ArrayList<FieldSummary>(key
					.getKeyFields().size());
			// Create key field summary list for profilable field list.
			// Note:- All key field name may not be present in above set.
			for (ProfileableField keyField : key.getKeyFields()) {
				FieldSummary fieldSummary = getFieldSummary(keyField.getName());
				if (null == fieldSummary) {
					isValid = false;
					// Invalid keys carry a null field list, so they are kept out of keySummaries,
					// where equals and hashCode read that list.
					this.keyFieldSymmaries = null;
					return;
				}
				keyFieldSymmaries.add(fieldSummary);
			}
		}
		
		/**
		 * Same name resolution as the Key-based constructor, but from plain field-name strings.
		 */
		private KeySummary(String keyName, Type keyType,
				List<String> keyFieldNames) {
			this.isValid = true;
			this.hashCode = 0;
			this.name = keyName;
			this.type = keyType;
			this.keyFieldSymmaries = new ArrayList<VirtualRecordSummary.FieldSummary>(
					keyFieldNames.size());

			for (String keyFieldName : keyFieldNames) {
				FieldSummary fieldSummary = getFieldSummary(keyFieldName);
				if (null == fieldSummary) {
					isValid = false;
					this.keyFieldSymmaries = null;
					return;
				}
				keyFieldSymmaries.add(fieldSummary);
			}
		}

		public String getName() {
			return name;
		}

		public Type getType() {
			return type;
		}

		public List<FieldSummary> getKeyFieldSymmaries() {
			return keyFieldSymmaries;
		}

		/**
		 * Linear, case-sensitive search of the enclosing record's field summaries; returns the
		 * first match, or null when no field has that name.
		 */
		private FieldSummary getFieldSummary(String keyFieldName) {
			FieldSummary foundFieldSummary = null;
			for (FieldSummary fieldSummary : fieldSymmaries) {
				if (fieldSummary.getName().equals(keyFieldName)) {
					// Found the key field summary.
					foundFieldSummary = fieldSummary;
					break;
				}
			}
			return foundFieldSummary;
		}
		
		/**
		 * Keys are equal when their field lists have the same size and each field of this key
		 * appears in the other; FieldSummary does not override equals, so matching is by
		 * reference, order is ignored, and name and type are not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean isEqual = false;
			if (this == obj) {
				isEqual = true;
			} else if (null == obj || (obj.getClass() != this.getClass())) {
				isEqual = false;
			} else {
				KeySummary keySummary = (KeySummary) obj;
				if (this.keyFieldSymmaries.size() == keySummary.keyFieldSymmaries
						.size()) {

					for (FieldSummary currentKeyField : this.keyFieldSymmaries) {
						boolean isFound = false;
						for (FieldSummary matchingKeyField : keySummary.keyFieldSymmaries) {
							/*
							 * We are using direct equal as key field summaries belong to same field 
							 * summary list and hence reference are same for duplicate field.
							 */
							if (currentKeyField.equals(matchingKeyField)) {
								isFound = true;
								break;
							}
						}
						// Not found
						if (false == isFound) {
							return false;
						}
					}
					// All field found
					return true;
				}
			}
			return isEqual;
		}
		
		@Override
		public int hashCode() {
			// Zero means not yet computed, so the cached value is rebuilt on each call whenever
			// the folded sum itself is zero.
			if (0 == hashCode) {
				long hashCode = 0;
				for (FieldSummary currentKeyField : this.keyFieldSymmaries) {
					// Summing identity hashes makes the result independent of field order, which
					// keeps it consistent with equals.
					hashCode += currentKeyField.hashCode();
				}
				// The long sum's high and low 32 bits are XOR-folded; for example, field hashes 5
				// and 7 sum to 12 and fold to 12.
				this.hashCode = (int) (hashCode ^ (hashCode >>> 32));
			}
			return hashCode;
		}
	}

}
