; MicroCalcLite's bindings, loaded through the JAD's startup property.
; (bindkey mode gameAction keyCode task): mode 0 serves every mode (1 the sheet, 2 number entry,
; 4 formula view); keyCode 0 matches by game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.

(defun edit '() (form (cellname) (settext (field 0 "Formula" (formula)))))

(bindkey 2 2 0 (mode 1))
(bindkey 2 8 0 (numenter))
(bindkey 0 1 0 (move -1 0))
(bindkey 0 6 0 (move 1 0))
(bindkey 0 2 0 (move 0 -1))
(bindkey 0 5 0 (move 0 1))
(bindkey 0 8 0 (edit))

(bindkey 0 0 48 (numkey 0))
(bindkey 0 0 49 (numkey 1))
(bindkey 0 0 50 (numkey 2))
(bindkey 0 0 51 (numkey 3))
(bindkey 0 0 52 (numkey 4))
(bindkey 0 0 53 (numkey 5))
(bindkey 0 0 54 (numkey 6))
(bindkey 0 0 55 (numkey 7))
(bindkey 0 0 56 (numkey 8))
(bindkey 0 0 57 (numkey 9))

; gold keys: # then a digit
(bindgold 49 (shift 1 0))
(bindgold 50 (shift -1 0))
(bindgold 51 (shift 0 1))
(bindgold 52 (shift 0 -1))
(bindgold 53 (copy 0 1))
(bindgold 54 (copy 1 0))
(bindgold 55 (mark))
(bindgold 56 (home))
(bindgold 57 (if (eq (mode) 4) (mode 1) (mode 4)))

(command "Edit" 1 (edit))
(command "Copy" 2 (form "Copy" (copy (field 1 "Rows" 0) (field 1 "Columns" 1))))
(command "Format" 3 (form "Format" (view (field 1 "View" (view)))))
(command "Width" 4 (form "Width" (resize (mul (field 1 "Characters" 6) 64))))
(command "Save" 5 (form "Save" (save (field 0 "Name" "untitled"))))
(command "Open" 6 (form "Open" (open (field 100 "Sheet" (stores)))))
(command "Remove" 7 (form "Remove" (remove (field 100 "Sheet" (stores)))))
(command "Log" 8 (log))
(command "Exit" 9 (exit))
