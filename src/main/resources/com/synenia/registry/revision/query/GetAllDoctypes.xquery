for $s in collection("ino:collection")/xs:schema
for $d in $s/xs:annotation/xs:appinfo/tsd:schemaInfo[tsd:collection/@name = "__COLLECTION__"]/tsd:doctype
return <doctype name="{$d/@name}" targetNamespace="{$s/@targetNamespace}"/>
