count((collection("v.SyneNia")/*, collection("SyneNia")/*[@revision])[@checkpoint = "__CHECKPOINT__"])
