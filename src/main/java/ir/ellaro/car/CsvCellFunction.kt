package ir.ellaro.car

// Cell formatter used by monthlyCsv.
internal val csvCellFunction: (String) -> String = ::csvCell
