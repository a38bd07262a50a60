(: a schema of the SyneNia collection copied for the v.SyneNia collection :)
declare function local:convert($n as node()) as node() {
	typeswitch ($n)
	case element(tsd:collection) return <tsd:collection name="v.SyneNia">{$n/node()}</tsd:collection>
	case element() return element { node-name($n) } { $n/@*, for $c in $n/node() return local:convert($c) }
	default return $n
};
for $n in ("SyneNiaBaseTypes", "SyneNiaObjects")
return local:convert(collection("ino:collection")/xs:schema[xs:annotation/xs:appinfo/tsd:schemaInfo/tsd:collection/@name = "SyneNia"][xs:annotation/xs:appinfo/tsd:schemaInfo/@name = $n])
